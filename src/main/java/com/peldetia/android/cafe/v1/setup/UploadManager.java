/*
 * Uploads one local file to a Dropbox folder on a background thread and reports progress, success
 * or failure to one registered listener. The shared instance from getInstance holds the Dropbox
 * client, the listener and the last error. Callers must call setUpClient and setListener before
 * executing an Upload, because the task reads both through that static instance. Upload sends a
 * file of up to 16 MiB in a single request and a larger file through a resumable session in 8 MiB
 * chunks. Each byte count becomes a percent and two readable size strings, and onPostExecute hands
 * either the metadata or the stored error to the listener.
 */
package com.peldetia.android.cafe.v1.setup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class UploadManager {

    /**
     * The count covers the whole file rather than each chunk, because each attempt resumes from
     * the offset the server last confirmed.
     */
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;
    /**
     * Every chunk except the last is this size, since the start call and each append send exactly
     * this many bytes.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
    static final String TAG = "DropboxUploadManager";
    private DbxClientV2 mDbxClient;
    private Context mContext;
    private Callback mCallback;
    /**
     * Holds the running task's error; it is written on the background thread and read in
     * onPostExecute to choose between onError and onUploadComplete.
     */
    private Exception mException;
    File localFile;
    FileMetadata metadata;
    /**
     * Readable sizes from bytes2String, refreshed on each progress report; filedownloadedSize
     * holds the bytes sent so far.
     */
    String filetotalsize,filedownloadedSize;
    /**
     * Binary multiples that bytes2String uses as unit thresholds, so 1 KB here is 1024 bytes.
     */
    public final static double SPACE_KB = 1024;
    public final static double SPACE_MB = 1024 * SPACE_KB;
    public final static double SPACE_GB = 1024 * SPACE_MB;
    public final static double SPACE_TB = 1024 * SPACE_GB;

    /**
     * Every Upload task reads its client, listener and error slot from this instance, which
     * getInstance fills on first use.
     */
    public static UploadManager manager;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static UploadManager getInstance() {
        if (manager == null) {
            manager = new UploadManager();
        }
        return manager;
    }

    /**
     * Must run before an upload starts, because both upload paths use this client on the
     * background thread.
     */
    public void setUpClient(Context context, DbxClientV2 mDbxClient) {
        mContext = context;
        this.mDbxClient = mDbxClient;
    }

    public void setListener(Callback callback) {
        mCallback = callback;
    }

    /**
     * Every method here runs on the main thread, since the task calls the listener only from
     * onPreExecute, onProgressUpdate and onPostExecute.
     */
    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);

        void onPreExe();

        /**
         * Arguments arrive as the size sent so far, then the total size, then the percent as the
         * only varargs element, e.g. "4 MB", "20 MB", "20".
         */
        void onprogressupdate(String filedownloadedSize, String s, String... values);
    }

    public Upload currentTask;

    /**
     * Expects params[0] to be the local file path and params[1] the Dropbox folder; the remote
     * path is the folder, a slash and the local file name.
     */
    static class Upload extends AsyncTask<String, String, FileMetadata> {

        public Upload() {

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            manager.mException = null;
            manager.mCallback.onPreExe();
        }

        @Override
        protected FileMetadata doInBackground(String... params) {
            String localFileStr = params[0];
            Log.d("local URi", String.valueOf(localFileStr));
            manager.localFile = new File(localFileStr);
            Log.d("local file", String.valueOf(manager.localFile));
            if (manager.localFile != null) {
                String dropboxPath = params[1];
                String filename = manager.localFile.getName();
                // Files up to 16 MiB go in one request; a 20 MiB file is over this limit and takes
                // the chunked path.
                long fileSizeLimit = 16L << 20;

                if (manager.localFile.length() <= fileSizeLimit) {
                    Log.d("type", "Upload");
                    return uploadFile(manager.mDbxClient, manager.localFile, dropboxPath + "/" + filename);
                } else {
                    Log.d("type", "Chunked Upload");
                    return chunkedUploadFile(manager.mDbxClient, manager.localFile, dropboxPath + "/" + filename);
                }
            }
            return null;
        }

        /**
         * Restoring the interrupt flag after a wakeup makes the retry loop's isInterrupted check
         * end the chunked upload instead of trying again.
         */
        private void sleepQuietly(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                DishManager.eventError("DropboxUploadManager", "Error uploading to Dropbox: interrupted during backoff." + ex.getMessage());
            }
        }


        /**
         * Sends the file through one upload session: the start call carries the first chunk, each
         * append carries a full chunk, and the finish call carries the remainder and commits. For
         * 20 MiB, start sends 8 (uploaded 8), one append sends 8 (uploaded 16), and since the 4
         * left is not more than 8, finish sends those 4.
         */
        private FileMetadata chunkedUploadFile(DbxClientV2 dbxClient, File localFile, String dropboxPath) {
            long size = localFile.length();
            // This check only logs, and the upload goes on regardless.
            if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {
                // file is less than threshold size, regular upload is expected
                DishManager.eventError("DropboxUploadManager", "File too small, use upload() instead.");
            }

            // Byte offset the server has accepted; it survives across attempts, as does the
            // session id, so a retry resumes instead of restarting.
            long uploaded = 0L;

            // shared by all attempts; counts whole chunks already sent, reset to the confirmed
            // offset at the start of each attempt
            final long[] uploadedBytes = {0L};
            IOUtil.ProgressListener progressListener = new IOUtil.ProgressListener() {

                @Override
                public void onProgress(long lCurrentBytes) {
                    // Adds the bytes sent within the current chunk to the whole chunks already
                    // counted, so a 3 MiB report during the second chunk shows 11 MiB.
                    printProgress(uploadedBytes[0] + lCurrentBytes, size);
                    // A report equal to the chunk size marks a finished chunk, so the base moves
                    // forward for the next one.
                    if (lCurrentBytes == CHUNKED_UPLOAD_CHUNK_SIZE) {
                        uploadedBytes[0] += CHUNKED_UPLOAD_CHUNK_SIZE;
                    }
                }
            };

            DbxException thrown = null;

            // chunked upload
            String sessionId = null;
            for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS && !Thread.currentThread().isInterrupted(); i++) {
                if (i > 0) {
                    Log.d(TAG, String.format("Retrying chunked upload (%d / %d attempts)\n",
                            i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS));
                }

                long chunkSize = CHUNKED_UPLOAD_CHUNK_SIZE;
                // Resetting the listener's base to the confirmed offset stops progress from
                // counting chunks of a failed attempt twice.
                uploadedBytes[0] = uploaded;

                // A fresh stream per attempt, skipped to the confirmed offset, lines up the file
                // bytes with what the server expects next.
                try (InputStream in = new FileInputStream(localFile)) {
                    in.skip(uploaded);
                    // Only the first successful start creates a session, and later attempts append
                    // to that same one.
                    if (sessionId == null) {
                        sessionId = dbxClient.files().uploadSessionStart()
                                .uploadAndFinish(in, chunkSize, progressListener)
                                .getSessionId();
                        uploaded += chunkSize;
                        printProgress(uploaded, size);
                    }
                    // The cursor offset must equal the bytes the server already holds; otherwise
                    // the server answers with the incorrect-offset error handled below.
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                    // upload the rest of the file
                    while ((size - uploaded) > chunkSize) {
                        dbxClient.files().uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, chunkSize, progressListener);
                        uploaded += chunkSize;
                        printProgress(uploaded, size);
                        cursor = new UploadSessionCursor(sessionId, uploaded);
                    }

                    // upload the final chunk
                    chunkSize = size - uploaded;

                    // commit the upload and complete the upload session
                    long modifiedTime = localFile.lastModified();
                    // Uses the local modification time as the client time; ADD mode does not
                    // replace an existing file at the path, unlike the OVERWRITE mode in
                    // uploadFile.
                    CommitInfo commitInfo = CommitInfo
                            .newBuilder(dropboxPath)
                            .withMode(WriteMode.ADD)
                            .withClientModified(new Date(modifiedTime))
                            .build();
                    manager.metadata = dbxClient.files()
                            .uploadSessionFinish(cursor, commitInfo)
                            .uploadAndFinish(in, chunkSize, progressListener);
                    return manager.metadata;
                } catch (UploadSessionLookupErrorException ex) {
                    // The server reports the offset it actually holds, and adopting it makes the
                    // next attempt skip to exactly that point.
                    if (ex.errorValue.isIncorrectOffset()) {
                        thrown = ex;
                        uploaded = ex.errorValue
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // some other error occurred, give up
                        manager.mException = ex;
                        DishManager.eventError("DropboxUploadManager", "chunkedUploadFile Error uploading to Dropbox: " + ex.getMessage());
                        return null;
                    }

                } catch (UploadSessionFinishErrorException ex) {
                    // A wrong offset found during the finish call's lookup is recovered the same
                    // way; any other finish error is retried from the unchanged offset.
                    if (ex.errorValue.isLookupFailed() &&
                            ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        thrown = ex;
                        uploaded = ex.errorValue
                                .getLookupFailedValue()
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // some other error occurred, try again
                        thrown = ex;
                        DishManager.eventError("DropboxUploadManager", "chunkedUploadFile encountered UploadSessionFinishErrorException: " + ex.getMessage());
                        continue;
                    }
                } catch (NetworkIOException ex) {
                    // Network failures retry at once from the same offset, using up one attempt.
                    thrown = ex;
                    continue;
                } catch (RetryException ex) {
                    // Waits the backoff the server asked for before the next attempt.
                    thrown = ex;
                    // backoff then retry
                    sleepQuietly(ex.getBackoffMillis());
                    continue;
                } catch (DbxException ex) {
                    // Any other Dropbox error, or a failed read of the local file, ends the upload
                    // at once without using the remaining attempts.
                    manager.mException = ex;
                    DishManager.eventError("DropboxUploadManager", "chunkedUploadFile encountered DbxException: " + ex.getMessage());
                    return null;
                } catch (IOException ex) {
                    manager.mException = ex;
                    DishManager.eventError("DropboxUploadManager", "chunkedUploadFile encountered IOException reading from file \"" + localFile + "\": " + ex.getMessage());
                    return null;
                }
            }

            // Reached only after all five attempts fail or an interrupt; the most recent error is
            // reported.
            manager.mException = thrown;
            DishManager.eventError("DropboxUploadManager", "Maxed out upload attempts to Dropbox. Most recent error: " + (thrown != null ? thrown.getMessage() : null));
            return null;
        }

        /**
         * The percent is computed in long before the int cast and truncates, so 4 MiB of 20 MiB
         * gives 20 and 999 of 1000 bytes gives 99.
         */
        private void printProgress(long uploaded, long size) {

            manager.filedownloadedSize = bytes2String(uploaded);
            manager.filetotalsize = bytes2String(size);
            publishProgress(""+(int)((uploaded*100) / size), manager.filedownloadedSize, manager.filetotalsize);
        }


        /**
         * Single-request upload that replaces any existing file at the path; its listener reports
         * the running byte count against the file length.
         */
        private FileMetadata uploadFile(DbxClientV2 dbxClient, File localFile, String dropboxPath) {
            try (InputStream inputStream = new FileInputStream(localFile)) {

                IOUtil.ProgressListener progressListener = new IOUtil.ProgressListener() {
                    @Override
                    public void onProgress(long l) {
                        printProgress(l, localFile.length());
                    }

                };

                manager.metadata = dbxClient.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.OVERWRITE)
                        .withStrictConflict(false)
                        .withClientModified(new Date(localFile.lastModified()))
                        .uploadAndFinish(inputStream, progressListener);

                System.out.println(manager.metadata.toStringMultiline());
                return manager.metadata;
            } catch (UploadErrorException ex) {
                manager.mException = ex;
                DishManager.eventError("DropboxUploadManager", "uploadFile encountered UploadErrorException: " + manager.mException.getMessage());
            } catch (DbxException ex) {
                // An error whose text contains invalid_access_token leaves mException unset, so
                // onPostExecute reports that failure as onError(null).
                if(!ex.toString().contains("invalid_access_token"))
                {
                    manager.mException = ex;
                    DishManager.eventError("DropboxUploadManager", "uploadFile encountered DbxException: " + manager.mException.getMessage());
                }
            } catch (IOException ex) {
                manager.mException = ex;
                DishManager.eventError("DropboxUploadManager", "uploadFile encountered IOException reading from file \"" + localFile + "\": " + manager.mException.getMessage());
            }
            return null;
        }

        /**
         * Reorders the published values so the listener gets both sizes first and the percent
         * last.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The size strings travel with the percent in values, so all three describe the same
            // update.
            manager.mCallback.onprogressupdate(values[1], values[2], values[0]);

        }

        @Override
        protected void onPostExecute(FileMetadata result) {
            super.onPostExecute(result);
            // mException is cleared when each task starts, so only this task's error is reported.
            if (manager.mException != null) {
                manager.mCallback.onError(manager.mException);
            } else if (result == null) {
                manager.mCallback.onError(null);
            } else {
                manager.mCallback.onUploadComplete(result);
            }
        }
    }

    /**
     * Picks the largest unit not above the value and formats it with at most two decimals, e.g.
     * 500 gives "500 Byte(s)", 1536 gives "1.5 KB" and 5242880 gives "5 MB" in an English locale.
     * If formatting throws, the raw byte count is returned instead.
     */
    public static String bytes2String(long sizeInBytes) {

        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        try {

            if ( sizeInBytes < SPACE_KB ) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if ( sizeInBytes < SPACE_MB ) {
                return nf.format(sizeInBytes/SPACE_KB) + " KB";
            } else if ( sizeInBytes < SPACE_GB ) {
                return nf.format(sizeInBytes/SPACE_MB) + " MB";
            } else if ( sizeInBytes < SPACE_TB ) {
                return nf.format(sizeInBytes/SPACE_GB) + " GB";
            } else {
                return nf.format(sizeInBytes/SPACE_TB) + " TB";
            }
        } catch (Exception e) {
            return sizeInBytes + " Byte(s)";
        }

    }

}
