/*
 * Receiver for AppEvent notifications; EventDispatcher holds one such listener.
 */
package com.telvetro.hep.go.support;

public interface AppEventListener {
    void onEvent(AppEvent event);
}
