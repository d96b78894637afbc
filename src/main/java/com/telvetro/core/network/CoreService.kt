/*
 * Keeps process-wide network state in a companion object: a shared cookie map keyed by string and
 * a JWT string that callers set or clear. Retrofit instances come from RetrofitFactory, and the
 * one-argument overload passes false for allowInsecure and a logging level of NONE.
 */
package com.telvetro.core.network

import okhttp3.Cookie
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

abstract class CoreService {
    companion object {
        private const val TAG = "MB-CoreService"
        @JvmField
        val _cookieMap: HashMap<String, Cookie> = HashMap()
        @JvmField
        var JWT = ""

        @JvmStatic
        fun getRetrofit(baseUrl: String): Retrofit {
            return RetrofitFactory.createRetrofit(baseUrl, false, HttpLoggingInterceptor.Level.NONE)
        }

        @JvmStatic
        fun getRetrofit(
            baseUrl: String,
            allowInsecure: Boolean,
            logLevel: HttpLoggingInterceptor.Level
        ): Retrofit {
            return RetrofitFactory.createRetrofit(baseUrl, allowInsecure, logLevel)
        }

        @JvmStatic
        fun clearCookies() {
            // The map's own monitor is held while clearing, so code that adds or reads cookies is
            // only kept apart from this if it locks the same object.
            synchronized(_cookieMap) {
                _cookieMap.clear()
            }
        }

        @JvmStatic
        fun clearJWT() {
            JWT = ""
        }

        @JvmStatic
        fun setJWT(jwt: String) {
            JWT = jwt
        }

    }
}
