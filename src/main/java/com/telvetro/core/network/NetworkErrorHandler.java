/*
 * Routes each failure callback of ApiCallback into genericError, passing an ErrorType and a short
 * message. By default genericError writes one error log line. Subclasses supply the success
 * handling and may override single failure methods or genericError itself.
 */
package com.telvetro.core.network;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;

import retrofit2.Response;

/**
 * An ApiCallback whose failures all end in {@link #genericError}, which logs them; subclasses
 * give success and override what they handle themselves.
 */
public abstract class NetworkErrorHandler<T> implements ApiCallback<T> {
    private static final String TAG = "MB-NetworkErrorHandler";

    public void genericError(ErrorType type, String message) {
        // A null message is logged as NONE, e.g. "request failed: NETWORK NONE".
        LogInstrumentation.e(TAG, "request failed: " + type + " " + (message != null ? message : "NONE"));
    }

    /**
     * Message for the response-based failures, built from the HTTP code and reason: 404 with "Not
     * Found" gives "404 Not Found". A null response gives a null message.
     */
    private static String statusLine(Response<?> response) {
        return response == null ? null : response.code() + " " + response.message();
    }

    @Override
    public void networkError(IOException exc) {
        genericError(ErrorType.NETWORK, exc == null ? null : exc.getMessage());
    }

    @Override
    public void unexpectedError(Throwable t) {
        genericError(ErrorType.UNEXPECTED, t == null ? null : t.getMessage());
    }

    @Override
    public void serverError(Response<?> response) {
        genericError(ErrorType.SERVER, statusLine(response));
    }

    @Override
    public void clientError(Response<?> response) {
        genericError(ErrorType.CLIENT, statusLine(response));
    }

    @Override
    public void unauthenticated(Response<?> response) {
        genericError(ErrorType.UNAUTHENTICATED, statusLine(response));
    }
}
