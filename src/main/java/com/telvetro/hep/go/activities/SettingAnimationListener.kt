/*
 * Animation listener that makes the given view visible when the animation starts, then hides and
 * empties the activity's rightContainer when it ends.
 */
package com.telvetro.hep.go.activities

import android.view.View
import android.view.animation.Animation

class SettingAnimationListener(view: View, activity: SettingActivity) : Animation.AnimationListener {
    val view: View
    val activity: SettingActivity

    init {
        this.view = view
        this.activity = activity
    }

    override fun onAnimationEnd(animation: Animation) {
        //clear rightPanel once animation finished
        activity.rightContainer.visibility = View.GONE
        // Removing all child views discards whatever panel was shown, so the next panel starts
        // from an empty container.
        activity.rightContainer.removeAllViews()
    }

    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {
        view.visibility = View.VISIBLE
    }
}
