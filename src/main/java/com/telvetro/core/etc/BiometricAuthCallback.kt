package com.telvetro.core.etc

import androidx.biometric.BiometricPrompt
import androidx.biometric.q
import com.google.android.gms.common.wrappers.a_2
import com.newrelic.agent.android.instrumentation.LogInstrumentation

internal class BiometricAuthCallback constructor(
	val controller: DeviceAuthPrompt
) : a_2(0) {
    override fun K() {
        LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationFailed: ??")
	    LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication failed")
	    (controller.activity as SecurityCallbacks).onAuthCancelled()
    }

    override fun J(errorCode: Int, errString: CharSequence) {
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationError: user clicked negative button")
        } else {
            LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationError: errorCode=$errorCode")
	        LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication failed")
	        (controller.activity as SecurityCallbacks).onAuthCancelled()
        }
    }

    override fun L(result: q) {
        LogInstrumentation.d(DeviceAuthPrompt.TAG, "onAuthenticationSucceeded")
	    LogInstrumentation.d(DeviceAuthPrompt.TAG, "authentication succeeded")
	    (controller.activity as SecurityCallbacks).onAuthSucceeded()
    }
}
