package com.telvetro.hep.go.activities

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.RelativeLayout

// The animation listener for a view
class ViewAnimationListener(val view: ViewGroup, val kind: Int) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {

        // Kind 0 expects a RelativeLayout. The other kind belonged to the expandable-text library's
        // own animation and is left to that library.
        when (kind) {
            0 -> {
                val relativeLayout = view as RelativeLayout
                relativeLayout.visibility = View.GONE
            }
        }


    }

    override fun onAnimationStart(animation: Animation) {

        // Kind 0 needs no work at the start; its layout is hidden only when the animation ends.
        when (kind) {
            0 -> {
            }
        }

    }
}
