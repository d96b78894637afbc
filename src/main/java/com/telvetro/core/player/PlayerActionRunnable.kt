/*
 * A Runnable that does one of two PlayerFragment actions chosen by kind: 0 copies the player's
 * position into the fragment, and any other value dismisses the speed popup.
 */
package com.telvetro.core.player

import com.newrelic.agent.android.instrumentation.LogInstrumentation

class PlayerActionRunnable(
        private val fragment: PlayerFragment,
        private val kind: Int
) : Runnable
{
    override fun run()
    {
        when (kind)
        {
            0 -> {
                val player = fragment.exoPlayer
                if (player != null) {
                    // toInt() would wrap a larger Long into a wrong, possibly negative Int, so the
                    // value is clamped instead.
                    if (player.currentPosition > Int.MAX_VALUE) {
                        LogInstrumentation.e(fragment.TAG, "position greater than max")
                        fragment.currentPosition = Int.MAX_VALUE
                    } else {
                        fragment.currentPosition = player.currentPosition.toInt()
                    }
                } else {
                    fragment.currentPosition = 0
                }
            }
            else -> fragment.speedPopup.dismiss()
        }
    }
}
