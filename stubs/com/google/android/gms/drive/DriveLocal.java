// Part of the stand-in for the Google Drive Android API (not served here). The Drive service is
// not rebuilt: the API client connects at once, and the app folder is a local folder on this
// machine (the app's no-backup files folder, drive/appfolder, which a restore of the app data
// leaves alone). Each Drive file is kept as <id> (its bytes) and <id>.properties (title,
// description, mimeType, created).
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class DriveLocal {

    /** The app folder; set when an API client is built. */
    private static File appFolder;

    private DriveLocal() {
    }

    static Status failed(String message) {
        return new Status(CommonStatusCodes.ERROR, message);
    }

    static Api<Api.ApiOptions.NoOptions> api() {
        return new Api<>("Drive.API", new ClientBuilder(), new Api.ClientKey<LocalClient>());
    }

    /** Builds the client a GoogleApiClient uses for Drive.API. */
    static final class ClientBuilder extends Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions> {
        @Override
        public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener listener) {
            appFolder = new File(context.getNoBackupFilesDir(), "drive/appfolder");
            appFolder.mkdirs();
            return new LocalClient(context, callbacks);
        }
    }

    /**
     * A client that binds at once and, asked for its service, reports itself connected to the
     * GoogleApiClient that owns it.
     */
    static final class LocalClient implements Api.Client {
        private final Context context;
        private final GoogleApiClient.ConnectionCallbacks owner;
        private volatile boolean connected;

        LocalClient(Context context, GoogleApiClient.ConnectionCallbacks owner) {
            this.context = context;
            this.owner = owner;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    owner.onConnected(null);
                }
            });
        }

        @Override public void disconnect() { connected = false; }
        @Override public void disconnect(String reason) { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return context == null ? "" : context.getPackageName(); }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }

    /** A PendingResult that already holds its result. */
    static final class Done<R extends Result> extends PendingResult<R> {
        private final R result;

        Done(R result) {
            this.result = result;
        }

        @Override public R await() { return result; }
        @Override public R await(long time, TimeUnit unit) { return result; }
        @Override public void cancel() { }
        @Override public boolean isCanceled() { return false; }
        @Override public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(result); }
        @Override public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            callback.onResult(result);
        }
    }

    /** One result type for every Drive call; only the payload that fits the call is set. */
    static final class Outcome implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
            DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult {
        private final Status status;
        private final DriveContents contents;
        private final List<Metadata> found;
        private final Resource resource;

        Outcome(Status status, DriveContents contents, List<Metadata> found, Resource resource) {
            this.status = status;
            this.contents = contents;
            this.found = found;
            this.resource = resource;
        }

        static Outcome failure(String message) {
            return new Outcome(failed(message), null, null, null);
        }

        @Override public Status getStatus() { return status; }
        @Override public DriveContents getDriveContents() { return contents; }
        @Override public MetadataBuffer getMetadataBuffer() { return found == null ? null : new MetadataBuffer(found); }
        @Override public DriveFile getDriveFile() { return resource; }
        @Override public DriveFolder getDriveFolder() { return resource; }
    }

    /** New contents are written in memory; opened contents hold the file's bytes. */
    static final class MemoryContents implements DriveContents {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final byte[] read;

        MemoryContents(byte[] read) {
            this.read = read;
        }

        @Override public OutputStream getOutputStream() { return out; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(read != null ? read : out.toByteArray()); }
        @Override public void discard(GoogleApiClient apiClient) { out = new ByteArrayOutputStream(); }
    }

    static final class ServiceApi implements DriveApi {
        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
            return new Done<DriveContentsResult>(new Outcome(Status.RESULT_SUCCESS, new MemoryContents(null), null, null));
        }

        @Override
        public DriveFolder getAppFolder(GoogleApiClient apiClient) {
            return new Resource(new DriveId("appfolder"));
        }

        @Override
        public DriveFolder getRootFolder(GoogleApiClient apiClient) {
            return new Resource(new DriveId("root"));
        }
    }

    /** A file or folder handle. Only the app folder holds files; folders are not kept. */
    static final class Resource implements DriveFile, DriveFolder {
        private final DriveId id;

        Resource(DriveId id) {
            this.id = id;
        }

        private File data() {
            return new File(appFolder, id.getResourceId());
        }

        private File properties() {
            return new File(appFolder, id.getResourceId() + ".properties");
        }

        @Override public DriveId getDriveId() { return id; }

        @Override
        public PendingResult<Status> delete(GoogleApiClient apiClient) {
            boolean deleted = data().delete() & properties().delete();
            return new Done<>(deleted ? Status.RESULT_SUCCESS : failed("no such file"));
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
                DownloadProgressListener listener) {
            try {
                byte[] bytes = Files.readAllBytes(data().toPath());
                return new Done<DriveApi.DriveContentsResult>(new Outcome(Status.RESULT_SUCCESS, new MemoryContents(bytes), null, null));
            } catch (IOException e) {
                return new Done<DriveApi.DriveContentsResult>(Outcome.failure(e.toString()));
            }
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
                DriveContents driveContents) {
            if (!"appfolder".equals(id.getResourceId())) {
                return new Done<DriveFileResult>(Outcome.failure("only the app folder holds files"));
            }
            Resource file = new Resource(new DriveId(UUID.randomUUID().toString()));
            Properties props = new Properties();
            for (String[] field : new String[][]{{"title", changeSet.getTitle()},
                    {"description", changeSet.getDescription()}, {"mimeType", changeSet.getMimeType()}}) {
                if (field[1] != null) {
                    props.setProperty(field[0], field[1]);
                }
            }
            props.setProperty("created", Long.toString(System.currentTimeMillis()));
            try (InputStream in = driveContents.getInputStream(); OutputStream out = new FileOutputStream(file.data());
                 OutputStream meta = new FileOutputStream(file.properties())) {
                in.transferTo(out);
                props.store(meta, null);
                return new Done<DriveFileResult>(new Outcome(Status.RESULT_SUCCESS, null, null, file));
            } catch (IOException e) {
                return new Done<DriveFileResult>(Outcome.failure(e.toString()));
            }
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            return new Done<DriveFolderResult>(Outcome.failure("folders are not kept"));
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
            List<Metadata> found = new ArrayList<>();
            File[] files = appFolder.listFiles((dir, name) -> name.endsWith(".properties"));
            for (File f : files == null ? new File[0] : files) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(f)) {
                    props.load(in);
                } catch (IOException e) {
                    continue;
                }
                Map<String, Object> fields = new HashMap<>();
                fields.put("title", props.getProperty("title"));
                fields.put("mimeType", props.getProperty("mimeType"));
                boolean matches = true;
                for (Filter filter : query.getFilters()) {
                    matches &= filter.matches(fields);
                }
                if (matches) {
                    String name = f.getName().substring(0, f.getName().length() - ".properties".length());
                    found.add(new Metadata(new DriveId(name), props.getProperty("title"), props.getProperty("description"),
                            new Date(Long.parseLong(props.getProperty("created"))), new File(appFolder, name).length()));
                }
            }
            return new Done<DriveApi.MetadataBufferResult>(new Outcome(Status.RESULT_SUCCESS, null, found, null));
        }
    }
}
