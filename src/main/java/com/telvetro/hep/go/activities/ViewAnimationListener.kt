package com.telvetro.hep.go.activities

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.RelativeLayout

import com.ms.square.android.expandabletextview.ExpandableTextView

// The animation listener for a view
class ViewAnimationListener(val view: ViewGroup, val kind: Int) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {

        // Kind 0 expects a RelativeLayout. Any other kind expects an ExpandableTextView, and the
        // cast throws if the view is anything else.
        when (kind) {
            0 -> {
                val relativeLayout = view as RelativeLayout
                relativeLayout.visibility = View.GONE
            }

            else -> {
                val v = view as ExpandableTextView
                v.clearAnimation()
                v.E0 = false
            }
        }


    }

    override fun onAnimationStart(animation: Animation) {

        // Kind 0 needs no work at the start; its layout is hidden only when the animation ends.
        when (kind) {
            0 -> {
            }

            else -> {
                val expandableView = view as ExpandableTextView
                expandableView.f.setAlpha(expandableView.D0)
            }
        }

    }
}
