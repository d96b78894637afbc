/*
 * Holds what an app launch can carry: account, store, fast and room links, a page to jump to, a
 * referrer URL, a quick-log count and push notification data. haveLaunchData reports whether at
 * least one of them is present, and clearReferrerData empties most of the links.
 */
package com.telvetro.hep.go.support;

import com.telvetro.hep.go.data.PushNotificationData;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class LaunchState {
    private static final String TAG = "LMGR";

    public String launchSource;

    public String accountLink;
    public String storeLink;
    public String fastLink;
    public String roomLink;
    public String jumpToPage;
    public String referrerUrl;
    public int quickLogCount;
    public PushNotificationData pushNotificationData;

    /**
     * Replaces the push data with a fresh PushNotificationData instead of nulling it, so
     * haveLaunchData can still read it.
     */
    public void clearPushNotificationData () {
        LogInstrumentation.d(TAG, "clearPushNotificationData:");
        this.pushNotificationData = new PushNotificationData();
    }

    /**
     * Sets five fields to empty strings; fastLink, launchSource, quickLogCount and the push data
     * keep their values.
     */
    public void clearReferrerData () {
        LogInstrumentation.d(TAG, "clearReferrerData");
        accountLink = "";
        storeLink = "";
        referrerUrl = "";
        roomLink = "";
        jumpToPage = "";
    }

    /**
     * Every tested string and pushNotificationData must be non-null, because they default to null
     * and are dereferenced here. For example, empty links, a quickLogCount of 2 and a notification
     * type of -1 give true. referrerUrl and launchSource are not tested.
     */
    public boolean haveLaunchData() {

        boolean notifData = false;
        // -1 marks an absent push notification
        if ((pushNotificationData.getNotificationType() != -1)) {
            notifData = true;
        }

        boolean haveAccount = false;
        if (accountLink.length() > 0) {
            haveAccount = true;
        }

        boolean haveFastLink = false;
        if (fastLink.length() > 0) {
            haveFastLink = true;
        }

        boolean haveStoreLink = false;
        if (storeLink.length() > 0) {
            haveStoreLink = true;
        }

        boolean haveRoomLink = false;
        if (roomLink.length() > 0) {
            haveRoomLink = true;
        }

        boolean haveJumpTo = jumpToPage.length() > 0;

        String status = "haveLaunchData: notif:" + notifData
                + ", ac:" + accountLink
                + ", fast:" + fastLink
                + ", store:" + storeLink
                + ", room:" + roomLink
                + ", quickLog:" + quickLogCount
                + ", jumpToPage:" + jumpToPage;
        LogInstrumentation.d(TAG, status);

        if (notifData
                || haveAccount
                || haveFastLink
                || haveStoreLink
                || haveRoomLink
                || quickLogCount > 0
                || haveJumpTo) {

            return true;
        } else {
            return false;
        }
    }
}
