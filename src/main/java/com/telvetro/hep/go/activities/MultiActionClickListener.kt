package com.telvetro.hep.go.activities

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout
import com.telvetro.hep.go.data.Table

/**
 * Dispatches on kind: 0 saves the reminder being edited, 1 closes the right panel and clears the
 * reminder, and any other value applies a track choice. The untyped fields hold different objects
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
                val dlg = a.editingReminder as Table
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
            else -> {
                val uiComponent = activity as androidx.media3.ui.m
                val player = view as androidx.media3.common.o0
                val trackGroup = animation as androidx.media3.common.u0
                val trackInfo = handler as androidx.media3.ui.v
                val playerCommands = player as androidx.core.app.w

                // Applies the chosen track only when the player accepts the command
                if (playerCommands.g(29)) {
                    val exoPlayer = playerCommands as androidx.media3.exoplayer.d0
                    val parameters = exoPlayer.L() as androidx.media3.exoplayer.trackselection.k
                    val parametersBuilder = androidx.media3.exoplayer.trackselection.j(parameters)
                    parametersBuilder.f(
                            androidx.media3.common.v0(trackGroup, com.google.common.collect.g0.r(trackInfo.b))
                    )
                    parametersBuilder.j(trackInfo.a.b.c, false)
                    // The built parameters take effect only once passed back to the player here.
                    exoPlayer.Z(parametersBuilder.a())
                    val label = trackInfo.c
                    when (uiComponent.f) {
                        // Only when uiComponent.f is 0 is the label written into slot 1 of that
                        // array; other values leave it unchanged.
                        0 -> (uiComponent.g.E0.f as Array<String?>)[1] = label
                        else -> {}
                    }
                    // Reached only when the command check passed; otherwise the dialog stays open.
                    uiComponent.e.J0.dismiss()
                }
            }
        }
    }
}
