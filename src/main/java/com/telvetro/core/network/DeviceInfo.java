/*
 * Builds a JSON description of the app and the device once and keeps it in a static string for the
 * Device-Info header. init creates an instance from the given app name, version and uuid, plus the
 * device model and SDK level. Gson then serializes the instance fields, using the field names as
 * JSON keys. getPayload returns null until init has run.
 */
package com.telvetro.core.network;

import android.os.Build;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class DeviceInfo {
    public static final String HEADER_NAME = "Device-Info";
    /**
     * Static, so Gson leaves it out of the JSON; each init call replaces it.
     */
    private static String _payload = null;

    private String app_name;
    private String app_version;
    private String device_type;
    private String os;
    private int os_version;
    private String uuid;

    public String getAppName() {
        return this.app_name;
    }

    public String getAppVersion() {
        return this.app_version;
    }

    public String getDeviceType() {
        return this.device_type;
    }

    public String getOS() {
        return this.os;
    }

    public int getOSVersion() {
        return this.os_version;
    }

    public String getUUID() {
        return this.uuid;
    }

    private DeviceInfo(String appName, String appVersion, String bundleId, String uuid) {
        this.app_name = appName;
        this.app_version = appVersion;
        this.device_type = Build.MODEL;
        this.os = "android";
        // Stored as the numeric API level, so the JSON carries a number here rather than a version
        // string.
        this.os_version = Build.VERSION.SDK_INT;
        this.uuid = uuid;
    }

    public static String getPayload() {
        return DeviceInfo._payload;
    }

    public static void init(String appName, String appVersion, String bundleId, String uuid) {
        DeviceInfo deviceInfo = new DeviceInfo(appName, appVersion, bundleId, uuid);
        Gson gson = new Gson();
        _payload = GsonInstrumentation.toJson(gson, deviceInfo);
        LogInstrumentation.d(HEADER_NAME, _payload);
    }
}
