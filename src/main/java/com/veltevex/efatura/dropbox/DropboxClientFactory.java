package com.veltevex.efatura.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.squareup.okhttp.OkHttpClient;
import com.veltevex.efatura.dao.HTTPConnection;

/**
 * Holds one Dropbox client, built on the first init and kept until init is called with another
 * token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;
    private static String sAccessToken;

    public static void init(String accessToken) {
        if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
            DbxRequestConfig requestConfig;
            // Setting: with the system property efatura.server (host:port), every Dropbox request
            // goes there over plain http, path and query kept; unset, the real hosts are used.
            final String server = System.getProperty("efatura.server");
            if (server != null) {
                OkHttpClient okClient = OkHttpRequestor.defaultOkHttpClient();
                okClient.interceptors().add(HTTPConnection.serverInterceptor(server));
                requestConfig = DbxRequestConfig.newBuilder("efatura-android")
                        .withHttpRequestor(new OkHttpRequestor(okClient))
                        .build();
            } else {
                requestConfig = new DbxRequestConfig("efatura-android");
            }
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sAccessToken = accessToken;
        }
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
