/*
 * Writes a settings switch change to stored preferences, chosen by type: 0 controls analytics, 1
 * voice-overs, and any other value countdown tones. The analytics case also switches analytics off
 * or on at once, after saving the flag.
 */
package com.telvetro.hep.go.activities

import android.content.Context
import android.widget.CompoundButton
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class SettingToggleListener(private val type: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (type) {
            0 -> {
                // The switch opts out, so the stored flag is its inverse
                HepApplication.instance!!.getSharedPreferences("com.telvetro.core.primary_shared_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("com.telvetro.core.pref_analytics_allowed", !isChecked).commit()
                // commit() writes synchronously, so the stored flag is saved before analytics is
                // switched. Checked disables the analytics object if one exists; unchecked calls
                // enableAnalytics.
                if (isChecked) {
                    LogInstrumentation.d(HepApplication.logTag, "disabling Analytics")

                    HepApplication.instance!!.analytics?.disable()
                } else {
                    HepApplication.enableAnalytics()
                }
            }

            1 -> {
                // Unlike the analytics switch, the voice-over and countdown switches store their
                // checked state as is.
                PrefKey.VOICE_OVERS_ENABLE.setBoolean(isChecked)
            }

            else -> {
                PrefKey.COUNTDOWN_TONES_ENABLE.setBoolean(isChecked)
            }
        }
    }
}
