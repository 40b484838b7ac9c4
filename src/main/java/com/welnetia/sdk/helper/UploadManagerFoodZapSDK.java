/*
 * Uploads one local file to Dropbox on a background AsyncTask and reports progress and the outcome
 * through a Callback. A static singleton holds the client, context, callback, last exception, last
 * metadata and formatted size strings, and the nested Upload task reads and writes all of them
 * through the static manager field. Because of this, getInstance, setUpClient and setListener must
 * run before a task executes. doInBackground sends files up to 16 MiB in one request and larger
 * files through a retrying chunked session. Both paths report through printProgress, which
 * publishes a percentage and updates an optional notification manager. onPostExecute then passes
 * either the stored exception or the metadata to the callback.
 */
package com.welnetia.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.welnetia.sdk.AbstractNotiManager;
import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Its state is shared by every Upload task through the static manager field, so two tasks running
 * at once would overwrite each other's progress strings, metadata and exception.
 */
class UploadManagerFoodZapSDK {


    private Context mContext;
    private DbxClientV2 mDbxClient;
    private Callback mCallback;
    /**
     * Set by the upload paths on the worker thread and cleared in onPreExecute; onPostExecute
     * checks it before looking at the result.
     */
    private Exception mException;
    File localFile;
    FileMetadata metadata;
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;
    /**
     * Both the session-start request and every append send exactly this many bytes (8,388,608);
     * only the finish request may send fewer.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
    /**
     * Written by printProgress on the worker thread and read in onProgressUpdate, which pairs them
     * with the published percentage.
     */
    String filedownloadedSize, filetotalsize;
    /**
     * Stays null until getInstance is first called, and Upload dereferences it without a check.
     */
    public static UploadManagerFoodZapSDK manager;

    public Upload currentTask;

    public UploadManagerFoodZapSDK() {
    }

    //Singleton also not recommended because of thread safety
    public static UploadManagerFoodZapSDK getInstance() {
        if (manager == null) {
            manager = new UploadManagerFoodZapSDK();
        }
        return manager;
    }

    /**
     * The context is used later to reach shared preferences and to restart sign-in when a token
     * fails; the client is used for every upload request.
     */
    public void setUpClient(Context context, DbxClientV2 mclient) {

        this.mContext = context;
        mDbxClient = mclient;
    }

    public void setListener(Callback callback) {
        this.mCallback = callback;
    }


    /**
     * Binary thresholds for bytes2String, each 1024 times the one before.
     */
    public static final double SPACE_KB = 1024;
    public static final double SPACE_MB = 1024 * SPACE_KB;
    public static final double SPACE_GB = 1024 * SPACE_MB;
    public static final double SPACE_TB = 1024 * SPACE_GB;

    /**
     * Takes arg[0] as the local path and arg[1] as the remote folder, publishes percentage
     * strings, and returns the uploaded file's metadata or null.
     */
    static class Upload extends AsyncTask<String, String, FileMetadata> {

        AbstractNotiManager notiManager = null;

        /**
         * The notification manager is fetched once per task and may be null, so every later use is
         * guarded.
         */
        public Upload() {
            notiManager = DishManager.getInstance().getNoti();
            if (notiManager != null) {
                notiManager.uploadingNotificationStart("DropBox");
            }
        }

        
        /**
         * Picks the largest unit the size reaches and divides by it, keeping at most two decimals;
         * for example, 1536 is at least SPACE_KB but below SPACE_MB, so it becomes 1536 / 1024 =
         * 1.5 and the result is "1.5 KB".
         */
        private String bytes2String(long sizeInBytes) {

            NumberFormat nf = new DecimalFormat();
            nf.setMaximumFractionDigits(2);

            try {
                if (sizeInBytes < SPACE_KB) {
                    return nf.format(sizeInBytes) + " Byte(s)";
                } else if (sizeInBytes < SPACE_MB) {
                    return nf.format(sizeInBytes / SPACE_KB) + " KB";
                } else if (sizeInBytes < SPACE_GB) {
                    return nf.format(sizeInBytes / SPACE_MB) + " MB";
                } else if (sizeInBytes < SPACE_TB) {
                    return nf.format(sizeInBytes / SPACE_GB) + " GB";
                } else {
                    return nf.format(sizeInBytes / SPACE_TB) + " TB";
                }
            } catch (Exception e) {
                return sizeInBytes + " Byte(s)";
            }

        }

        /**
         * An interrupt is reported and the thread's interrupt status restored, so the retry loop
         * stops.
         */
        private void sleepQuietly(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // Restoring the flag makes isInterrupted() true, which ends the attempt loop in
                // chunkedUploadFile at its next check.
                Thread.currentThread().interrupt();
                DishManager.eventError("FileHelper", "Error uploading to Dropbox: interrupted during backoff." + ex.getMessage());

                if (notiManager != null) {
                    notiManager.uploadNotificationError("DropBox", "Interrupted during backoff. " + ex.getMessage());
                }
            }
        }


        @Override
        protected  void onPreExecute()
        {
            super.onPreExecute();
            // The manager outlives each task, so an error left over from an earlier run is cleared
            // here; otherwise onPostExecute would report it again. mCallback must already be set.
            manager.mException = null;
            manager.mCallback.onPreExe();
        }

        @Override
        protected FileMetadata doInBackground(String... arg) {

            // At least two arguments are required, because arg[1] is read for the folder.
            String localUri = arg[0];

            Log.d("local URi", String.valueOf(localUri));
            manager.localFile = new File(localUri);

            Log.d("local file", String.valueOf(manager.localFile));

            if (manager.localFile != null) {
                String remoteFolderPath = arg[1];

                // Note - this is not ensuring the name is a valid dropbox file name
                String remoteFileName = manager.localFile.getName();

                // 16L << 20 is 16,777,216 bytes: a file of exactly that size uses the single
                // request, and one byte more switches to the chunked path.
                if (manager.localFile.length() <= 16L << 20) {
                    Log.d("type", "Upload");
                    // The remote path joins the folder and the local file name with "/", so
                    // "/backups" and "a.db" give "/backups/a.db".
                    return uploadFile(manager.mDbxClient, manager.localFile, remoteFolderPath + "/" + remoteFileName);

                } else {

                    Log.d("type", "Chunked Upload");
                        return chunkedUploadFile(manager.mDbxClient, manager.localFile, remoteFolderPath + "/" + remoteFileName);

                }
            }
            return null;


        }

        /**
         * Trace for a 20 MiB file: the start request sends 8 MiB (uploaded = 8 MiB). The loop sees
         * 12 MiB left, which is more than one chunk, so it appends 8 MiB (uploaded = 16 MiB). It
         * then sees 4 MiB left and stops, and finish commits the last 4 MiB.
         */
        private FileMetadata chunkedUploadFile(DbxClientV2 dbxClient, File localFile, String s) {


            long size = localFile.length();

            // Only logs the problem; the upload still proceeds with the smaller file.
            if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {

                DishManager.eventError("FileHelper", "File too small, use upload() instead.");
            }

            // assert our file is at least the chunk upload size. We make this assumption in the code below
            // to simplify the logic.

            long uploaded = 0L;
            final long totalSize = size;
            Exception thrown = null;

            // onProgress receives the bytes sent within the current request and adds them to a
            // running base. The base moves forward by one chunk only when a callback reports
            // exactly a full chunk, so the reported total keeps growing across requests.
            IOUtil.ProgressListener listener = new IOUtil.ProgressListener() {
                long progresssss = 0;

                @Override
                public void onProgress(long l) {
                    long newprog = progresssss + l;
                    printProgress(newprog, totalSize);
                    if (l == CHUNKED_UPLOAD_CHUNK_SIZE) {
                        progresssss += CHUNKED_UPLOAD_CHUNK_SIZE;
                    }
                }
            };

            // Chunked uploads have 3 phases, each of which can accept uploaded bytes:
            //
            //    (1)  Start: initiate the upload and get an upload session ID
            //    (2)  Upload: upload bytes
            //    (3)  Finish: commit the upload and close the session
            //
            // We track how many bytes we uploaded to determine which phase we should be in.
            String sessionId = null;
            // Declared outside the loop so the check after it can tell whether attempts ran out or
            // the thread was interrupted first.
            int i = 0;
            for (; i < CHUNKED_UPLOAD_MAX_ATTEMPTS && !Thread.currentThread().isInterrupted(); ++i) {
                if (i > 0) {
                    Log.d("FileHelper",String.format("Retrying chunked upload (%d / %d attempts)\n", i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS));
                }

                // Each attempt reopens the file and skips to the offset the server has confirmed,
                // so a retry never resends bytes the server already holds.
                try (InputStream in = new FileInputStream(localFile)) {
                    // resume from the last confirmed offset
                    in.skip(uploaded);

                    // The session is started only once; a retry after a later failure reuses
                    // sessionId and goes straight to appending.
                    if (sessionId == null) {
                        sessionId = dbxClient.files().uploadSessionStart().uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE,listener).getSessionId();
                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                        printProgress(uploaded, size);
                    }

                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);


                    // (2) Upload chunks to the Dropbox servers:
                    while (true) {
                        // Leaves at most one chunk for the finish request. With any file larger
                        // than 16 MiB, finish carries between 1 byte and 8 MiB; for example, 24
                        // MiB gives start 8, append 8, finish 8.
                        if (size - uploaded <= CHUNKED_UPLOAD_CHUNK_SIZE) {
                            break;
                        }

                        // upload the next chunk
                        dbxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE, listener );

                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                        printProgress(uploaded, size);
                        // The cursor is rebuilt with the new offset so the next append or finish
                        // tells the server where its bytes begin.
                        cursor = new UploadSessionCursor(sessionId, uploaded);
                    }

                    // (3) Finish upload
                    // Adjust the CommitInfo to match what you want the final file to look like on Dropbox
                    // (e.g. filename, parent folder, mtime, etc).
                    long remaining = size - uploaded;

                    // OVERWRITE replaces any file already at the target path, and the
                    // client-modified time is copied from the local file.
                    CommitInfo commitInfo = CommitInfo.newBuilder(s)
                            .withMode(WriteMode.OVERWRITE)
                            .withClientModified(new Date(localFile.lastModified()))
                            .build();

                    manager.metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(in, remaining, listener);
                    return manager.metadata;
                } catch (RetryException ex) {
                    // Waits the backoff the server asked for, then retries from the same offset.
                    thrown = ex;
                    sleepQuietly(ex.getBackoffMillis());
                    continue;
                } catch (NetworkIOException ex) {
                    // Network failures are retried at once, with no wait.
                    thrown = ex;
                    continue;
                } catch (UploadSessionLookupErrorException ex) {
                    // The server reports the offset it actually holds, and uploaded is reset to
                    // it; if it reports 16 MiB while uploaded is 8 MiB, the next attempt skips 16
                    // MiB and continues from there.
                    if (ex.errorValue.isIncorrectOffset()) {
                        thrown = ex;
                        uploaded = ex.errorValue
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // Other lookup errors are reported but still use up one attempt rather
                        // than ending the loop.
                        thrown = ex;
                        DishManager.eventError("FileHelper","chunkedUploadFile Error uploading to Dropbox: " + ex.getMessage());

                        if (notiManager != null) {
                            notiManager.uploadNotificationError("DropBox", "Upload Error: " + ex.getMessage());
                        }
                        continue;
                    }

                } catch (UploadSessionFinishErrorException ex) {
                    // Same offset resync as above, reached through the finish error's
                    // lookup-failed value.
                    if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        thrown = ex;
                        uploaded = ex.errorValue
                                .getLookupFailedValue()
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {

                        // Other finish errors are reported, and the loop goes on to its next
                        // attempt.
                        thrown = ex;
                        DishManager.eventError("FileHelper","chunkedUploadFile encountered UploadSessionFinishErrorException: " + ex.getMessage());

                        if (notiManager != null) {
                            notiManager.uploadNotificationError("DropBox", "UploadSessionFinishErrorException: " + ex.getMessage());
                        }
                    }

                } catch (DbxException ex) {
                    thrown = ex;
                    DishManager.eventError("FileHelper","chunkedUploadFile encountered DbxException: " + ex.getMessage());

                    if (notiManager != null) {
                        notiManager.uploadNotificationError("DropBox", "DbxException: " + ex.getMessage());
                    }

                    continue;
                } catch (IOException ex) {
                    thrown = ex;
                    DishManager.eventError("FileHelper","chunkedUploadFile encountered IOException reading from file \"" + localFile + "\": " + ex.getMessage());

                    if (notiManager != null) {
                        notiManager.uploadNotificationError("DropBox", "IOException: " + ex.getMessage());
                    }

                    continue;
                }
            }

            // Only reached when every attempt failed or the task was interrupted, since a success
            // returns from inside the loop.
            if (i >= CHUNKED_UPLOAD_MAX_ATTEMPTS) {

                String lastError = thrown != null ? thrown.getMessage() : null;

                DishManager.eventError("FileHelper","Maxed out upload attempts to Dropbox. Most recent error: " + lastError);


                if (notiManager != null) {
                    notiManager.uploadNotificationError("DropBox", "Maxed out upload attempts. Most recent error: " + lastError);
                }

            }
            // Lets onPostExecute report the last failure; this stays null if the thread was
            // interrupted before any attempt failed.
            manager.mException = thrown;
            return null;
        }

        /**
         * Updates the shared size strings, publishes a percentage, and mirrors the raw counts to
         * the notification.
         */
        private void printProgress(long uploaded, long size) {

            manager.filedownloadedSize = bytes2String(uploaded);
            manager.filetotalsize = bytes2String(size);


            // Integer division truncates: 8,388,608 of 20,971,520 bytes gives 838,860,800 /
            // 20,971,520 = 40, published as "40".
            publishProgress("" + (int) (uploaded * 100 / size));

            if (notiManager != null) {
                notiManager.uploadNotificationProgress("DropBox", uploaded, size);
            }

        }


        /**
         * Sends the whole file in one request. The listener passes the byte count it receives
         * straight through as the uploaded amount, with the file length as the total.
         */
        private FileMetadata uploadFile(DbxClientV2 dbxClient, File localFile, String s) {


            // Upload the file, reporting progress through the listener
            try (FileInputStream fis = new FileInputStream(localFile)) {
                IOUtil.ProgressListener listener = new IOUtil.ProgressListener() {
                    @Override
                    public void onProgress(long l) {
                        printProgress(l, localFile.length());
                    }
                };

                // With OVERWRITE and strict conflict off, an existing file at the path is
                // replaced.
                manager.metadata = dbxClient.files().uploadBuilder(s)
                        .withMode(WriteMode.OVERWRITE)
                        .withStrictConflict(false)
                        .withClientModified(new Date(localFile.lastModified()))
                        .uploadAndFinish(fis, listener);

                // If there is an error, an exception is thrown. Otherwise, this code gets executed and we can assume the upload completed successfully.
                System.out.println(manager.metadata.toStringMultiline());
                return manager.metadata;
            } catch (UploadErrorException ex) {
                manager.mException = ex;
                DishManager.eventError("FileHelper","Error uploading to Dropbox: " + manager.mException.getMessage());
                if (notiManager != null) {
                    notiManager.uploadNotificationError("DropBox", "UploadErrorException: " + manager.mException.getMessage());
                }
            } catch (DbxException ex) {
                // Token failures are detected by matching text in the exception. This branch
                // leaves mException unset, so onPostExecute receives a null result and calls
                // onError(null).
                if (ex.toString().contains("invalid_access_token") || ex.toString().contains("expired_access_token")) {
                    // Token no longer valid: clear it and sign in again
                    SharedPreferences prefs = manager.mContext.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
                    // Stores null under "access-token" in the "dropbox-sample" preferences, which
                    // clears the saved token.
                    prefs.edit()
                            .putString("access-token", null)
                            .apply();
                    // Posts to the main looper, so sign-in starts on the UI thread one second
                    // after this worker-side failure.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Auth.startOAuth2Authentication(manager.mContext, "YOUR_DROPBOX_APP_KEY");
                        }
                    }, 1000);
                } else {
                    manager.mException = ex;
                    DishManager.eventError("FileHelper","uploadFile encountered DbxException: " + manager.mException.getMessage());

                    if (notiManager != null) {
                        notiManager.uploadNotificationError("DropBox", "DbxException: " + manager.mException.getMessage());
                    }
                }
            } catch (
                    IOException ex) {
                manager.mException = ex;

                DishManager.eventError("FileHelper","uploadFile encountered IOException reading from file \"" + localFile + "\": " + manager.mException.getMessage());

                if (notiManager != null) {
                    notiManager.uploadNotificationError("DropBox", "IOException reading from file " + localFile + ": " + manager.mException.getMessage());
                }
            }
            // Every failure path ends here, and the outcome is decided by whether mException was
            // set.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage string, and the two sizes are whatever the latest
            // printProgress stored.
            manager.mCallback.onprogressupdate(manager.filedownloadedSize, manager.filetotalsize, values);
        }

        @Override
        protected void onPostExecute(FileMetadata fileMetadata) {
            super.onPostExecute(fileMetadata);
            // A stored exception wins over the result. A null result with nothing stored reaches
            // the callback as onError(null).
            if (manager.mException != null) {
                // When the stored exception is set, it is reported even if fileMetadata is
                // non-null.
                manager.mCallback.onError(manager.mException);
            } else if (fileMetadata == null) {
                manager.mCallback.onError(null);
            } else {
                manager.mCallback.onUploadComplete(fileMetadata);
            }
        }
    }


    /**
     * AsyncTask runs these on the UI thread. onPreExe comes from onPreExecute, onprogressupdate
     * from onProgressUpdate, and exactly one of onUploadComplete or onError from onPostExecute.
     */
    public interface Callback {

        public void onPreExe();

        public void onUploadComplete(FileMetadata result);

        public void onError(Exception e);

        public void onprogressupdate(String size,String totalsize,String... values);
    }

}
