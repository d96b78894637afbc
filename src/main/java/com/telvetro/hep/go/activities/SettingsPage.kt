package com.telvetro.hep.go.activities

/**
 * The page open in the settings screen's right panel; NONE is the main pane. The ordinal is what
 * SettingActivity saves across recreation, so the order must match its restore mapping.
 */
enum class SettingsPage {
    NONE,
    PLAYLIST,
    PROGRAMS,
    REMINDERS,
    REMINDER_SET,
    TERMS,
    DATA,
    COMMUNICATION_PREFS
}
