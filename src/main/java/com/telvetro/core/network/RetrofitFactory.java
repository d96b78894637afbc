/*
 * Assembles one OkHttp client, and the Retrofit on top of it, for a base URL. Cookies and the JWT
 * are read from CoreService at request time, so sign-in state set elsewhere reaches later requests
 * without rebuilding the client. A request first passes the header interceptor, which adds the
 * device header and, for listed services, the bearer token. It then passes the logging interceptor
 * at the given level. If TLS cannot be set up, construction stops with IllegalStateException.
 */
package com.telvetro.core.network;

import app.network.NetworkRequestCallAdapterFactory;
import app.network.ServiceNames;
import app.network.TlsSocketFactory;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit every service uses: JSON through Gson, service methods answering with
 * TypedMarker, the Device-Info header on every request, the JWT as bearer token for the services
 * named in ServiceNames.SERVICES, session cookies kept in CoreService._cookieMap, TLS 1.2 only.
 * allowInsecure trusts any certificate and host name (a test server's own certificate).
 */
public final class RetrofitFactory {
    private RetrofitFactory() {
    }

    public static Retrofit createRetrofit(String baseUrl, boolean allowInsecure, HttpLoggingInterceptor.Level level) {
        final HttpUrl base = HttpUrl.get(baseUrl);
        final int baseSegments = base.encodedPath().endsWith("/") ? base.pathSize() - 1 : base.pathSize();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(level);

        X509TrustManager trustManager = allowInsecure ? new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } : new SystemTrustManager();
        SSLContext sslContext;
        try {
            // An SSLContext that cannot be created or initialised is rethrown unchecked, so no
            // Retrofit is returned without TLS.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS unavailable", e);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), trustManager)
                .hostnameVerifier(allowInsecure ? (host, session) -> true : new SystemHostnameVerifier())
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Cookies are keyed by name alone, so a later cookie with the same name
                        // replaces the stored one whatever its domain or path. The lock on the
                        // shared map keeps concurrent responses from interleaving writes.
                        synchronized (CoreService._cookieMap) {
                            for (Cookie cookie : cookies) {
                                CoreService._cookieMap.put(cookie.name(), cookie);
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> result = new ArrayList<>();
                        synchronized (CoreService._cookieMap) {
                            for (Cookie cookie : CoreService._cookieMap.values()) {
                                // Only cookies that are unexpired and match the request URL are
                                // sent. Expired ones are skipped here but stay in the map.
                                if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                                    result.add(cookie);
                                }
                            }
                        }
                        return result;
                    }
                })
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request.Builder rb = request.newBuilder();
                    String payload = DeviceInfo.getPayload();
                    // With no device payload the request goes out without the Device-Info header
                    // rather than with an empty one.
                    if (payload != null) {
                        rb.header(DeviceInfo.HEADER_NAME, payload);
                    }
                    List<String> segments = request.url().pathSegments();
                    String jwt = CoreService.JWT;
                    // The token is attached only when the JWT is non-empty, the path is longer
                    // than the base, and the first segment after the base names a service in
                    // ServiceNames.SERVICES. A request to the base path itself gets no token.
                    if (jwt != null && !jwt.isEmpty() && segments.size() > baseSegments
                            && ServiceNames.SERVICES.contains(segments.get(baseSegments))) {
                        rb.header("Authorization", "Bearer " + jwt);
                    }
                    return chain.proceed(rb.build());
                })
                .addInterceptor(logging);

        // Retrofit rejects a base URL whose path does not end in "/" with
        // IllegalArgumentException, so baseUrl must be given with a trailing slash.
        return new Retrofit.Builder()
                .baseUrl(base)
                .client(builder.build())
                .addCallAdapterFactory(new NetworkRequestCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
