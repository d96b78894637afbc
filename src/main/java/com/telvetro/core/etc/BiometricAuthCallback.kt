/*
 * Receives BiometricPrompt results and passes the outcome to the activity held by the given
 * DeviceAuthPrompt, cast to SecurityCallbacks. Success calls onAuthSucceeded. Any error other than
 * the negative button calls onAuthCancelled. A single failed attempt is only logged, so the
 * activity hears nothing until success or an error.
 */
package com.telvetro.core.etc

import androidx.biometric.BiometricPrompt
import com.newrelic.agent.android.instrumentation.LogInstrumentation

internal class BiometricAuthCallback constructor(
	val controller: DeviceAuthPrompt
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationFailed() {
        LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationFailed: ??")
	    LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication failed")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // A negative-button tap is only logged and does not call onAuthCancelled, so the activity
        // gets no callback for it.
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationError: user clicked negative button")
        } else {
            LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationError: errorCode=$errorCode")
	        LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication failed")
	        (controller.activity as SecurityCallbacks).onAuthCancelled()
        }
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationSucceeded")
	    LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication succeeded")
	    (controller.activity as SecurityCallbacks).onAuthSucceeded()
    }
}
