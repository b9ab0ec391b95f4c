/*
 * Builds a static Picasso instance that uses an OkHttp downloader plus a
 * FileThumbnailRequestHandler bound to the given Dropbox client; each init call replaces the
 * previous instance.
 */
package com.veltevex.efatura.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoClient {
    public static void init(Context context, DbxClientV2 dbxClient) {
        sPicasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .addRequestHandler(new FileThumbnailRequestHandler(dbxClient))
                .build();
    }

    private static Picasso sPicasso;
}
