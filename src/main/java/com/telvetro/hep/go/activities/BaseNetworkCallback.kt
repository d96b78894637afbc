/*
 * Abstract NetworkErrorHandler over Any whose genericError and unauthenticated overrides only pass
 * through to the superclass, so subclasses inherit the default handling unchanged.
 */
package com.telvetro.hep.go.activities

import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import retrofit2.Response

abstract class BaseNetworkCallback : NetworkErrorHandler<Any>() {
    override fun genericError(type: ErrorType, message: String?) {
        super.genericError(type, message)
    }

    override fun unauthenticated(response: Response<*>) {
        super.unauthenticated(response)
    }
}
