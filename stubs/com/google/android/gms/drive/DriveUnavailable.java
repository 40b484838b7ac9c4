// Part of the stand-in for the Google Drive Android API (not served here). There is no Drive
// service: the API client it builds never connects (API_UNAVAILABLE), new contents are kept in
// memory, and every call that needs the service answers with a failed Status.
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
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class DriveUnavailable {

    static final String MESSAGE = "Google Drive service is not available";

    private DriveUnavailable() {
    }

    static Status failed() {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, MESSAGE);
    }

    static Api<Api.ApiOptions.NoOptions> api() {
        return new Api<>("Drive.API", new ClientBuilder(), new Api.ClientKey<UnavailableClient>());
    }

    /** Builds the client a GoogleApiClient uses for Drive.API. */
    static final class ClientBuilder extends Api.AbstractClientBuilder<UnavailableClient, Api.ApiOptions.NoOptions> {
        @Override
        public UnavailableClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener listener) {
            return new UnavailableClient(context);
        }
    }

    /** A client that reports API_UNAVAILABLE on every connect attempt. */
    static final class UnavailableClient implements Api.Client {
        private final Context context;

        UnavailableClient(Context context) {
            this.context = context;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override public void disconnect() { }
        @Override public void disconnect(String reason) { }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return context == null ? "" : context.getPackageName(); }
        @Override public String getLastDisconnectMessage() { return MESSAGE; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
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

        Outcome(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override public Status getStatus() { return status; }
        @Override public DriveContents getDriveContents() { return contents; }
        @Override public MetadataBuffer getMetadataBuffer() { return new MetadataBuffer(Collections.<Metadata>emptyList()); }
        @Override public DriveFile getDriveFile() { return null; }
        @Override public DriveFolder getDriveFolder() { return null; }
    }

    /** New contents live in memory until discarded. */
    static final class MemoryContents implements DriveContents {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        @Override public OutputStream getOutputStream() { return out; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(out.toByteArray()); }
        @Override public void discard(GoogleApiClient apiClient) { out = new ByteArrayOutputStream(); }
    }

    static final class ServiceApi implements DriveApi {
        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
            return new Done<DriveContentsResult>(new Outcome(Status.RESULT_SUCCESS, new MemoryContents()));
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

    /** A file or folder handle; every operation on it needs the service and fails. */
    static final class Resource implements DriveFile, DriveFolder {
        private final DriveId id;

        Resource(DriveId id) {
            this.id = id;
        }

        @Override public DriveId getDriveId() { return id; }
        @Override public PendingResult<Status> delete(GoogleApiClient apiClient) { return new Done<>(failed()); }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
                DownloadProgressListener listener) {
            return new Done<DriveApi.DriveContentsResult>(new Outcome(failed(), null));
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
                DriveContents driveContents) {
            return new Done<DriveFileResult>(new Outcome(failed(), null));
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            return new Done<DriveFolderResult>(new Outcome(failed(), null));
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
            return new Done<DriveApi.MetadataBufferResult>(new Outcome(failed(), null));
        }
    }
}
