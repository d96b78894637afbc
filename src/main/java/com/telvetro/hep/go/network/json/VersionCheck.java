/*
 * Parses a version-check JSON reply with Gson into an object holding one status string, which
 * callers compare with the three status constants.
 */
package com.telvetro.hep.go.network.json;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class VersionCheck {
    public static final String VERSION_OK = "good";
    public static final String VERSION_UPGRADE_RECOMMENDED = "soft_upgrade";
    public static final String VERSION_UPGRADE_REQUIRED = "hard_upgrade";

    /**
     * Filled from the JSON key "status"; stays null when that key is missing.
     */
    private String status;



    public static VersionCheck createFromString(String jsonData)
    {
        VersionCheck v = GsonInstrumentation.fromJson(new Gson(), jsonData,VersionCheck.class);
        return v;
    }

    public String getSupportedStatus()
    {
        return status;
    }
}
