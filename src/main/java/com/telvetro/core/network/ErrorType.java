package com.telvetro.core.network;

/**
 * Kind of failure a {@link NetworkErrorHandler} hands to genericError.
 */
public enum ErrorType {
    NETWORK,
    UNAUTHENTICATED,
    CLIENT,
    SERVER,
    UNEXPECTED
}
