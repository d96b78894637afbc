/*
 * Gives typed access to one SharedPreferences store keyed by each constant's name(), and each
 * constant carries its own boolean default and whether its strings go through the key store. Only
 * getString and setString check the encrypted flag; the int, long and boolean accessors always use
 * the plain store. Writes use apply(), so the in-memory value changes at once and the disk write
 * follows later.
 */
package com.telvetro.hep.go.support;

import android.content.SharedPreferences;

import com.telvetro.hep.go.HepApplication;

/**
 * Preference keys. Each value lives in HepApplication.primaryPreferences under the key's name.
 * PATIENT_USERNAME, PATIENT_PASSWORD and CURRENT_ACCESS_CODE are kept encrypted through
 * HepApplication.keyStore. Strings default to "", numbers to 0, the SHOW_*_TOOLTIP flags and
 * DEVICE_AUTH_PROMPT_AGAIN (never declined yet) to true and the other flags to false. The playlist
 * settings start at their restore-defaults values: REST_SECONDS 5, voice-overs and countdown tones on.
 */
public enum PrefKey {
    /**
     * Each constant's name is its stored key, so renaming one leaves the value saved under the old
     * name unread.
     */
    APP_VERSION_KEY,
    CAPTIONS,
    COUNTDOWN_TONES_ENABLE(true, false),
    CURRENT_ACCESS_CODE(false, true),
    CURRENT_EPISODE_ID,
    DEVICE_AUTH_ENABLED,
    DEVICE_AUTH_PROMPT_AGAIN(true, false),
    DIFFICULTY_TRACKING,
    FIRST_TIME_INACTIVITY_SET,
    GOT_INSTALL_REFERRER,
    HAS_ACCOUNT,
    INACTIVE_REMINDERS,
    INSTALL_UUID_KEY,
    IS_PATIENT,
    IS_SHOWN_FIRST_REMINDER,
    LAST_CONFERENCE_ACCESS_CODE,
    LAST_CONFERENCE_EMAIL,
    LAST_CONFERENCE_FIRST_NAME,
    LAST_CONFERENCE_LAST_NAME,
    LAST_CONFERENCE_PHONE,
    LAUNCH_COUNT,
    MESSAGING,
    PAIN_TRACKING,
    PATIENT_PASSWORD(false, true),
    PATIENT_USERNAME(false, true),
    PRIORITY_EXERCISE_VIEW,
    PROGRAM_ID,
    PROMPTED_FOR_INACTIVITY,
    PUSH_NOTIFICATIONS_MB_PNUUID,
    PUSH_NOTIFICATION_TOKEN,
    REST_SECONDS,
    RTM_ONBOARDING_LAST_SHOWN_MILLIS,
    RTM_ONBOARDING_SHOWN_COUNT,
    SHOW_GO_TOOLTIP(true, false),
    SHOW_MEC_TOOLTIP(true, false),
    SHOW_SELECT_DESELECT_TOOLTIP(true, false),
    SHOW_SELECT_TODO_TOOLTIP(true, false),
    SHOW_SORT_TOOLTIP(true, false),
    SHOW_START_TOOLTIP(true, false),
    SPEED_MULTIPLIER,
    SSO_URL,
    SSO_UUID,
    START_DATE,
    STREAM_HD_ONLY_WIFI,
    USE_EXTERNAL_STORAGE,
    V1_LAST_ACKNOWLEDGED_MEETING_ID,
    VOICE_OVERS_ENABLE(true, false);

    private final boolean defaultBoolean;
    private final boolean encrypted;

    /**
     * Constants declared without arguments get a false boolean default and plain storage.
     */
    PrefKey() {
        this(false, false);
    }

    PrefKey(boolean defaultBoolean, boolean encrypted) {
        this.defaultBoolean = defaultBoolean;
        this.encrypted = encrypted;
    }

    private static SharedPreferences prefs() {
        return HepApplication.primaryPreferences;
    }

    public String getString() {
        // A null from either store becomes "", so callers never get null from this method.
        String value = encrypted ? HepApplication.keyStore.decrypt(name()) : prefs().getString(name(), "");
        return value == null ? "" : value;
    }

    public void setString(String value) {
        if (encrypted) {
            // Encrypted values are written only through the key store, never to primaryPreferences
            // from here.
            HepApplication.keyStore.encryptAndPut(name(), value);
        } else {
            prefs().edit().putString(name(), value).apply();
        }
    }

    public int getInt() {
        // REST_SECONDS is the only key with a nonzero int default: when unset it reads 5, and
        // every other key reads 0.
        return prefs().getInt(name(), this == REST_SECONDS ? 5 : 0);
    }

    public void setInt(int value) {
        prefs().edit().putInt(name(), value).apply();
    }

    public long getLong() {
        return prefs().getLong(name(), 0L);
    }

    public void setLong(long value) {
        prefs().edit().putLong(name(), value).apply();
    }

    public boolean getBoolean() {
        // Uses the per-constant default, so an unset SHOW_SORT_TOOLTIP reads true and an unset
        // HAS_ACCOUNT reads false.
        return prefs().getBoolean(name(), defaultBoolean);
    }

    public void setBoolean(boolean value) {
        prefs().edit().putBoolean(name(), value).apply();
    }
}
