/*
 * Keeps one shared Picasso that downloads over OkHttp and serves Dropbox file thumbnails through
 * the given client; getPicasso returns null until init runs, and each init replaces it.
 */
package com.peldetia.android.cafe.v1.setup;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

class PicassoClient {
    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient) {
        sPicasso = new Picasso.Builder(context)
            .downloader(new OkHttp3Downloader(context))
            .addRequestHandler(new FileThumbnailRequestHandler(dbxClient))
            .build();
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }
}
