/*
 * Declares an empty final class with only a no-argument constructor.
 */
package com.telvetro.core.network;

public final class NetworkPlaceholder {
    public NetworkPlaceholder() {
    }
}
