/*
 * Reports the outcome of a session check. Success and unauthenticated responses are only logged,
 * with the tag and text depending on mode.
 */
package com.telvetro.hep.go.support

import com.telvetro.core.network.NetworkErrorHandler
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response

class SessionVerifyCallback private constructor(val mode: Int) : NetworkErrorHandler<Any>() {

    constructor() : this(0)
    /**
     * Passing a session, even null, selects mode 1 and the telehealth log messages; the
     * no-argument form selects mode 0.
     */
    constructor(session: TelehealthCall?) : this(1) {
    }

    // NetworkManager.verifySession reports success without the response (null).
    override fun success(response: Response<Any>?) {

        when (mode) {
            1 -> LogInstrumentation.d("MB-TelehealthCall", "anonymous session still alive")
            else -> LogInstrumentation.d(PatientAccountManager.TAG, "VERIFY_SESSION: okie-dokey")
        }
    }

    override fun unauthenticated(response: Response<*>?) {
        when (mode) {
            1 -> LogInstrumentation.e("MB-TelehealthCall", "failed to get JWT, ignore and hope the session stays alive")
            else -> {
                LogInstrumentation.d(PatientAccountManager.TAG, "VERIFY_SESSION: no session found")
            }
        }
    }
}
