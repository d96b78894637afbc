/*
 * Receives the outcome of a Retrofit request: one method for each kind of failure, and success
 * with the typed response.
 */
package com.telvetro.core.network;

import java.io.IOException;

import retrofit2.Response;

public interface ApiCallback<T> {
    void networkError(IOException exc);
    void unexpectedError(Throwable t);
    void serverError(Response<?> response);
    void clientError(Response<?> response);
    void unauthenticated(Response<?> response);
    void success(Response<T> response);
}
