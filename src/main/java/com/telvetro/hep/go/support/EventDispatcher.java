/*
 * Holds one AppEventListener, which is null until assigned.
 */
package com.telvetro.hep.go.support;

public final class EventDispatcher {
    public AppEventListener listener;
}
