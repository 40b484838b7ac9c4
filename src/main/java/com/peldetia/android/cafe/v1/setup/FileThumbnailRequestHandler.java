/*
 * Lets Picasso load thumbnails of Dropbox files. A request is handled when its uri has the scheme
 * and host "dropbox"; the uri path is the Dropbox path of the file, e.g.
 * dropbox://dropbox/backup/menu.jpg. The thumbnail is downloaded as a JPEG through the given
 * client.
 */
package com.peldetia.android.cafe.v1.setup;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

class FileThumbnailRequestHandler extends RequestHandler {
    static final String SCHEME = "dropbox";
    static final String HOST = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null
                && SCHEME.equals(data.uri.getScheme())
                && HOST.equals(data.uri.getHost());
    }

    /**
     * Dropbox errors are passed on as IOException, which Picasso reports as a failed load.
     */
    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            return new Result(Okio.source(downloader.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            throw new IOException(e);
        }
    }
}
