/*
 * Static event bus that fans an AppEvent out to registered AppEventListener objects, each wrapped
 * in an EventDispatcher inside the shared listeners list. All three methods lock that list, so
 * registration and delivery from different threads do not interleave within one call.
 */
package com.telvetro.hep.go.support;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class NotificationManager2 {
    /**
     * Raw list of EventDispatcher objects; the methods here use the list itself as their lock.
     */
    public static final ArrayList listeners = new ArrayList();

    public static void notifyListeners(AppEvent eventName) {
        // Listeners run while the lock is held. Iteration is over a copy, so a listener that adds
        // or removes listeners from onEvent does not disturb the loop.
        synchronized (listeners) {
            ArrayList removedList = new ArrayList();
            for (Object obj : new ArrayList(listeners)) {
                EventDispatcher dispatcher = (EventDispatcher) obj;
                AppEventListener l1 = dispatcher.listener;
                try {
                    l1.onEvent(eventName);
                } catch (Throwable th) {
                    LogInstrumentation.e("NotificationManager", "Notify failed, ignoring", th);
                }
            }
            listeners.removeAll(removedList);
            removedList.clear();
        }
    }

    public static void addListener(AppEventListener listener) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.listener = listener;
        // Removing first means that adding the same listener twice leaves a single entry, so it
        // gets each event once.
        removeListener(listener);
        synchronized (listeners) {
            listeners.add(dispatcher);
        }
    }

    public static void removeListener(AppEventListener listener) {
        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return;
                }
                EventDispatcher dispatcher = (EventDispatcher) it.next();
                AppEventListener l1 = dispatcher.listener;
                // Identity comparison, so an equal but distinct listener object is not removed.
                // Only the first match is removed, and addListener keeps each listener to one
                // entry.
                if (l1 == listener) {
                    listeners.remove(dispatcher);
                    return;
                }
            }
        }
    }
}
