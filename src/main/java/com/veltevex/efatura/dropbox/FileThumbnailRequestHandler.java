/*
 * Plugs into Picasso as a RequestHandler. canHandleRequest claims only URIs whose scheme is
 * dropbox. load then asks the Dropbox client given at construction for a 1024x768 JPEG thumbnail
 * of the URI's path, and hands Picasso the download stream, marked as loaded from the network.
 */
package com.veltevex.efatura.dropbox;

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

/**
 * Loads the thumbnail of a Dropbox file for Picasso. The URI is "dropbox:" followed by the
 * file's Dropbox path, e.g. dropbox:/123.jpg.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    private static final String SCHEME = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A request that has no URI is refused here rather than causing a NullPointerException.
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files().getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // load declares only IOException, so any Dropbox error is wrapped in one to reach
            // Picasso as a failed load.
            throw new IOException(e);
        }
    }
}
