package com.telvetro.hep.go.activities

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout
import com.telvetro.hep.go.data.Table

/**
 * Dispatches on kind: 0 saves the reminder being edited, 1 closes the right panel and clears the
 * reminder; other values do nothing. The untyped fields hold different objects
 * per kind, so a mismatched kind throws ClassCastException in the casts.
 */
class MultiActionClickListener : View.OnClickListener {
    val kind: Int
    val view: Any?
    val animation: Any?
    val handler: Any?
    val activity: Any?

    constructor(handler: Handler, animation: Animation, rightContainer: RelativeLayout, activity: SettingActivity?) {
        // This constructor always builds kind 1, with rightContainer as the animated view.
        kind = 1
        this.handler = handler
        this.animation = animation
        view = rightContainer
        this.activity = activity
    }

    constructor(activity: Any?, view: Any?, animation: Any?, handler: Any?, kind: Int) {
        this.kind = kind
        this.activity = activity
        this.view = view
        this.animation = animation
        this.handler = handler
    }

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val a = activity as SettingActivity
                val dlg = a.editingReminder as Table<*>
                dlg.save()
                // Saved before the refresh so the refreshed list can include the edit.
                a.refreshReminders()
                (view as RelativeLayout).startAnimation(animation as Animation?)
                (handler as Handler).removeCallbacksAndMessages(null)
            }
            1 -> {
                (view as RelativeLayout).startAnimation(animation as Animation?)
                (handler as Handler).removeCallbacksAndMessages(null)
                val a = activity as SettingActivity
                a.onSetReminder(null)
            }
            // other kinds served a media player's track menu, which this app does not build
            else -> {}
        }
    }
}
