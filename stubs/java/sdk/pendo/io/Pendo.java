/*
 * Stand-in for the Pendo analytics SDK (sdk.pendo.io.Pendo), which is not served: a plain stand-in
 * with the members the app calls. It keeps the app key, the visitor session and the events tracked in
 * this process, in memory, and sends nothing.
 */
package sdk.pendo.io;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pendo {
    static String appKey;
    static String visitorId;
    static String accountId;
    /** The events tracked since setup, oldest first. */
    public static final List<String> events = new ArrayList<>();

    private Pendo() {
    }

    /** Options of the real SDK; none are read here. */
    public static class PendoOptions {
    }

    public static synchronized void setup(Application application, String key, PendoOptions options, Object callback) {
        appKey = key;
    }

    public static synchronized void startSession(String visitor, String account, Map<String, Object> visitorData,
                                                 Map<String, Object> accountData) {
        visitorId = visitor;
        accountId = account;
    }

    public static synchronized void track(String event, Map<String, Object> properties) {
        if (appKey != null) {
            events.add(event);
        }
    }
}
