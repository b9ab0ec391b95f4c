/*
 * Sends HTTP requests through one OkHttp client and turns each reply into a Resposta holding the
 * requested address, the status code and the body text. Three request shapes are offered: GET,
 * form-encoded POST, and POST with a hand-built query string plus a JSON body. The constructor
 * runs initClient, and every request method relies on the clientOk it sets. Cookies from responses
 * go into a CookieManager that is both the client's cookie handler and the JVM-wide default. The
 * cookie helpers at the end read and rewrite that same store. Each request method handles failed
 * calls and non-2xx replies in its own way, as noted on each method.
 */
package com.veltevex.efatura.dao;

import android.util.Pair;

import com.veltevex.efatura.utils.DebugLogMessage;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.PreferredCipherSuiteSSLSocketFactory;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPConnection {

    private static int SESSIONTIMEOUT = 20000;
    /**
     * Replaced on every initClient call; every request method sends through whichever client was
     * set last.
     */
    private OkHttpClient clientOk = null;
    /**
     * Replaced together with the client, so a later initClient starts from an empty cookie store
     * and drops the cookies gathered so far.
     */
    private CookieManager cookieManager = null;
    private DebugLogMessage debugLogMessage = new DebugLogMessage();
    private boolean loggedin = false;
    private long lastCallTime = 0;

    public HTTPConnection() {

        initClient();
    }

    /**
     * Builds a fresh client with 40-second connect, read and write timeouts, a cookie manager that
     * accepts every cookie, and a TLS socket factory built on the platform's default trust
     * manager. It then stores the client in clientOk and returns it. On any exception it returns
     * null, and clientOk and cookieManager keep whatever was assigned before the failure.
     */
    public OkHttpClient initClient() {

        SSLContext sslcontext = null;

        try {
            Log.d("HTTPConnection", "Retry, will create another");
            clientOk = new OkHttpClient();
            clientOk.setConnectTimeout(40, TimeUnit.SECONDS);
            clientOk.setReadTimeout(40, TimeUnit.SECONDS);
            clientOk.setWriteTimeout(40, TimeUnit.SECONDS);
            cookieManager = new CookieManager();
            // Registering the manager as the process-wide default means other java.net code in the
            // same JVM shares these cookies.
            CookieHandler.setDefault(cookieManager);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            clientOk.setCookieHandler(cookieManager);
            // Setting: with the system property efatura.server (host:port), every request goes there
            // over plain http, path and query kept; unset, the real hosts are used.
            if (System.getProperty("efatura.server") != null) {
                clientOk.interceptors().add(serverInterceptor(System.getProperty("efatura.server")));
            }
            sslcontext = SSLContext.getInstance("TLS");
            X509TrustManager x509TrustManager = null;
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust anchors.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Takes the first trust manager and assumes it is an X509TrustManager; if the cast
                // fails, the catch below leaves it null.
                x509TrustManager = (X509TrustManager) trustManagers[0];
                Log.d("HTTPConnection", "trustmanager now is :" + x509TrustManager);
            } catch (Exception e) {
                Log.d("HTTPConnection", "Error gettiing default trustmanager ", e);
            }


            // Without a default trust manager the context falls back to the platform defaults
            sslcontext.init(null, x509TrustManager == null ? null : new TrustManager[]{x509TrustManager}, null);

            // The SSL context's socket factory is wrapped in PreferredCipherSuiteSSLSocketFactory,
            // and the wrapper is what the client uses for every TLS connection.
            PreferredCipherSuiteSSLSocketFactory preferredSSLCFactory = new PreferredCipherSuiteSSLSocketFactory(sslcontext.getSocketFactory());


            clientOk.setSslSocketFactory(preferredSSLCFactory);
            return clientOk;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends each request to server (host:port) over plain http, path and query kept.
     */
    public static Interceptor serverInterceptor(final String server) {
        // Runs as an application interceptor, so the address is rewritten before OkHttp opens any
        // connection.
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The server string is split at its last colon: for "localhost:8080" the host is
                // "localhost" and the port is 8080. A value with no colon, or with a port that is
                // not a number, makes each request throw here.
                HttpUrl url = request.httpUrl().newBuilder().scheme("http")
                        .host(server.substring(0, server.lastIndexOf(':')))
                        .port(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        };
    }

    /**
     * Sends a GET request with the given headers and returns the reply as a Resposta. A network
     * failure, or any non-2xx status, reaches the caller as an IOException.
     */
    public Resposta getStringFromUrl(String address, String caller, Pair... headers) throws IOException {

        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            for (Pair p : headers) {
                requestBuilder.header((String) p.first, (String) p.second);
            }
        }
        // header() replaces an existing value, so a caller-supplied header with either of these
        // two names is overwritten.
        requestBuilder.header("Upgrade-Insecure-Requests", "1");
        requestBuilder.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.75 Safari/537.36");
        Request request = requestBuilder.url(address).build();
        Log.df(EFacturaDAOOKHTTP.class.getName(), caller + " url:" + address);
        Response response = clientOk.newCall(request).execute();
        Resposta r = new Resposta(address);
        r.setLastResponseCode(response.code());
        // The status code is recorded before this check, but the Resposta is discarded when the
        // exception is thrown.
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        // A failure while reading the body is only logged; the caller still gets the Resposta,
        // with the status set and the message left null.
        try {
            r.setMessage(response.body().string());
            if (r.getMessage() != null) {
                Log.df(EFacturaDAOOKHTTP.class.getName(), "response:" + r.getMessage().length());
            }
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getWarningsList:" + r.getWarningsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getErrorsList:" + r.getErrorsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getLastResponseCode:" + r.getLastResponseCode());
            Log.i("okhttplog", "Response:" + r.getMessage());
        } catch (Exception e) {
            Log.df(EFacturaDAOOKHTTP.class.getName(), "Error:" + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return r;

    }

    /**
     * Sends the pairs as a form-encoded POST body. Unlike the GET method, failures do not reach
     * the caller as exceptions: if the call itself fails the result is null, and on a non-2xx
     * status the result is a Resposta holding only the status code.
     */
    public Resposta getStringFromPost(String address, String caller, boolean ignore, List<Pair> parameterList, Pair... headers) throws IOException {

        Resposta r = null;
        Request.Builder requestBuilder = new Request.Builder();

        if (headers != null) {
            for (Pair p : headers) {
                requestBuilder.header((String) p.first, (String) p.second);
            }
        }
        requestBuilder.header("Upgrade-Insecure-Requests", "1");
        requestBuilder.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.75 Safari/537.36");
        com.squareup.okhttp.FormEncodingBuilder builder = new com.squareup.okhttp.FormEncodingBuilder();
        if (parameterList != null) {
            for (Pair p : parameterList) {
                // addEncoded sends names and values as given, without encoding them again, so
                // callers must pass them already URL-encoded; String.valueOf turns a null first or
                // second into the text "null".
                builder.addEncoded(String.valueOf(p.first), String.valueOf(p.second));
                Log.df(EFacturaDAOOKHTTP.class.getName(), "response123:" + p.first + " - " + p.second);
            }
        }
        Log.df(EFacturaDAOOKHTTP.class.getName(), caller + " url:" + address);
        Request request = requestBuilder.url(address).post(builder.build()).build();
        // This catch also covers the IOException thrown for a non-2xx status, which is why that
        // case returns the half-filled Resposta instead of propagating.
        try {
            Response response = clientOk.newCall(request).execute();
            r = new Resposta(address);
            r.setLastResponseCode(response.code());

            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            r.setMessage(response.body().string());
            if (r.getMessage() != null) {
                Log.df(EFacturaDAOOKHTTP.class.getName(), "response:" + r.getMessage().length());
                // Unlike the other request methods, this one also logs the full response body
                // under the debug tag.
                Log.df(EFacturaDAOOKHTTP.class.getName(), "responsebody:" + r.getMessage());
            }
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getWarningsList:" + r.getWarningsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getErrorsList:" + r.getErrorsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getLastResponseCode:" + r.getLastResponseCode());
            Log.i("okhttplog", "Response:" + r.getMessage());
        } catch (Exception e) {
            Log.df(EFacturaDAOOKHTTP.class.getName(), "Error:" + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Appends the pairs to the address as a query string and POSTs the given string as the body. A
     * non-2xx status throws IOException, just as the GET method does.
     */
    public Resposta getStringFromPostWithParamsAndBody(String address, String caller, List<Pair> parameterList, String body) throws IOException {

        Request.Builder requestBuilder = new Request.Builder();
        StringBuilder url = new StringBuilder();
        url.append(address);
        if (parameterList != null) {
            url.append("?");
            for (Pair p : parameterList) {
                // Only values are encoded, as ISO-8859-15; names are used as they stand. A
                // trailing '&' is left, so the pair ("a","x y") gives address + "?a=x+y&". A
                // non-null empty list leaves the URL ending in "?".
                url.append((String) p.first).append("=").append(URLEncoder.encode((String) p.second, "ISO-8859-15")).append("&");
            }
        }
        requestBuilder.header("Upgrade-Insecure-Requests", "1");
        requestBuilder.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.75 Safari/537.36");


        MediaType JSONTYPE = MediaType.parse("aplication/json; charset=utf-8");
        Log.df(EFacturaDAOOKHTTP.class.getName(), caller + " url:" + url.toString());

        Request request = requestBuilder.url(url.toString()).post(RequestBody.create(JSONTYPE, body)).build();


        Response response = clientOk.newCall(request).execute();
        // The Resposta records the bare address, without the query string that was actually
        // requested.
        Resposta r = new Resposta(address);
        r.setLastResponseCode(response.code());
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        try {
            r.setMessage(response.body().string());
            if (r.getMessage() != null) {
                Log.df(EFacturaDAOOKHTTP.class.getName(), "response:" + r.getMessage().length());
            }
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getWarningsList:" + r.getWarningsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getErrorsList:" + r.getErrorsList());
            Log.df(EFacturaDAOOKHTTP.class.getName(), "getLastResponseCode:" + r.getLastResponseCode());
            Log.i("okhttplog", "Response:" + r.getMessage());
        } catch (Exception e) {
            Log.df(EFacturaDAOOKHTTP.class.getName(), "Error:" + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return r;

    }

    /**
     * Scans every stored cookie, whatever its domain, and returns the value of the last one with a
     * matching name. Returns null if there is no match or no manager.
     */
    public String getCookieValue(String cookieName) {
        if (cookieManager != null) {
            List<HttpCookie> listCookies = cookieManager.getCookieStore().getCookies();
            String value = null;
            for (HttpCookie httpCookie : listCookies) {
                if (cookieName.equals(httpCookie.getName())) {
                    value = httpCookie.getValue();
                }
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * Only the first cookie with the name is checked, and the result is whether it has not
     * expired; a missing cookie counts as invalid.
     */
    public boolean isCookieValid(String cookieName) {
        if (cookieManager != null) {
            List<HttpCookie> listCookies = cookieManager.getCookieStore().getCookies();
            for (HttpCookie httpCookie : listCookies) {
                if (cookieName.equals(httpCookie.getName())) {
                    return !httpCookie.hasExpired();
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Gives every stored cookie that belongs to another domain the fixed portal host as its
     * domain, and adds it again under a URI built from that host. Afterwards, lookups keyed on
     * that host also see those cookies. A URISyntaxException is only printed.
     */
    public void concentrateCookies() {

        if (cookieManager != null) {
            URI uri = null;
            try {
                uri = new URI("faturas.portaldasfinancas.gov.pt");
                List<HttpCookie> listCookies = cookieManager.getCookieStore().getCookies();
                for (HttpCookie httpCookie : listCookies) {
                    if (!"faturas.portaldasfinancas.gov.pt".equals(httpCookie.getDomain())) {
                        httpCookie.setDomain("faturas.portaldasfinancas.gov.pt");
                        cookieManager.getCookieStore().add(uri, httpCookie);
                        Log.i("Cookies", "MOving " + httpCookie.getName() + " to domain ");
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public void printMyCookies(String prefix) {

        if (cookieManager != null) {
            List<HttpCookie> listCookies = cookieManager.getCookieStore().getCookies();
            for (HttpCookie httpCookie : listCookies) {
                // Logs one line per cookie, under a tag that ends with the prefix; the domain
                // appears twice, at the start and before the path.
                Log.i("Cookies " + prefix, httpCookie.getDomain() + " " + httpCookie.getName() + "  -  " + httpCookie.getValue() + " " + httpCookie.hasExpired() + " " + httpCookie.getDomain() + " " + httpCookie.getPath());

            }
        }
    }
}
