/*
 * Runs settings-screen view changes when an animation starts and ends. What target, primary and
 * secondary hold depends on the kind, and each callback casts them. A wrong type throws
 * ClassCastException. Kind 0 shows a RelativeLayout and chains the next animation onto it. Any
 * other kind opens the right-hand panel of a SettingActivity with a back arrow and title, and
 * hides a view when the animation ends.
 */
package com.telvetro.hep.go.activities

import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.TextView

import com.telvetro.hep.go.R

class SettingsAnimationListener(val target: KeyEvent.Callback, val primary: Any, val secondary: Any, val kind: Int) :
        Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {

        when (kind) {
            0 -> {
                // Kind 0 needs a RelativeLayout target, a Handler as primary and an Animation as
                // secondary. The next animation starts 5000 ms after this one ends.
                val s: Long = 5000
                val handler = primary as Handler
                val relativeLayout = target as RelativeLayout
                val nextAnimation = secondary as Animation
                handler.postDelayed({ relativeLayout.startAnimation(nextAnimation) }, s)
            }

            else -> {
                // For other kinds, secondary is the view hidden once the animation finishes.
                val fabBtn = secondary as View
                fabBtn.visibility = View.GONE
            }
        }

    }

    override fun onAnimationStart(animation: Animation) {

        when (kind) {
            0 -> {
                val relativeLayout = target as RelativeLayout
                relativeLayout.visibility = View.VISIBLE
            }

            else -> {
                // The target must be a SettingActivity, and primary becomes the toolbar title.
                val settingsActivity = target as SettingActivity
                val rightContainer = settingsActivity.rightContainer
                rightContainer.visibility = View.VISIBLE

                val toolbar = settingsActivity.toolbar
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black87)
                toolbar.setNavigationContentDescription(R.string.ada_back)
                val title_bar = toolbar.findViewById<TextView>(R.id.title)!!
                title_bar.text = primary as String
            }
        }

    }
}
