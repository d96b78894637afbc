/*
 * Checks a hostname against an SSL session. A null host or session is rejected outright; anything
 * else goes to HttpsURLConnection's default hostname verifier.
 */
package com.telvetro.core.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class SystemHostnameVerifier implements HostnameVerifier {
    // Delegates to the platform's default hostname check
    @Override
    public final boolean verify(String str, SSLSession sSLSession) {
        if (str == null || sSLSession == null) {
            return false;
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
    }
}
