/*
 * Sets TelehealthActivity.autoHideButtons when an animation ends, after the base adapter's empty
 * handler runs: kind 0 turns it off and any other kind turns it on.
 */
package com.telvetro.hep.go.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class TelehealthAnimatorListener(val activity: TelehealthActivity, val kind: Int) :
    AnimatorListenerAdapter() {
  override fun onAnimationEnd(animation: Animator) {
    when (kind) {
      0 -> {
        super.onAnimationEnd(animation)
        activity.autoHideButtons = false
      }
      else -> {
        super.onAnimationEnd(animation)
        activity.autoHideButtons = true
      }
    }
  }

}
