package com.telvetro.hep.go.fragments

import android.view.View
import com.telvetro.hep.go.activities.PathologyActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Task runnable used to manage UI element changes when trying to calculate the video progress
 * in the [ResourceFragment]
 *
 */
class ProgressTickRunnable(
    /**
     * Field containing a reference to the [ResourceFragment]
     */
    private val fragment: ResourceFragment,
    /**
     * Field containing an int identifying the type of runnable to execute
     */
    private val mode: Int
) : Runnable {
    /**
     * Runs the action associated with the [mode]
     *
     * The action could be one of:
     * * 0 -> sets the video progress for the Resource
     * * other values -> hides the fragment containers for video, placeholder and no video
     *
     * @see Runnable.run
     */
    override fun run() {
        // Mode 0 is the repeating progress tick. Any other mode hides the media containers once.
        when (mode) {
            0 -> {
                LogInstrumentation.d(ResourceFragment.TAG, "INIT progress handler for tracking seconds watched")
                if (fragment.isProgressTracking) {
                    val playerFragment = fragment.playerFragment
                    if (playerFragment != null) {
                        var position = playerFragment.getCurrentPosition()
                        // Converts milliseconds to whole seconds, e.g. 65400 ms becomes 65 s.
                        // Values of zero or below are left unchanged.
                        if (position > 0) {
                            position /= 1000
                        }

                        // duration in milliseconds, capped at Int.MAX_VALUE
                        val currentPlayerFragment = fragment.playerFragment!!
                        LogInstrumentation.d(currentPlayerFragment.TAG, "getDuration:")
                        val player = currentPlayerFragment.exoPlayer
                        var duration: Long
                        if (player == null) {
                            duration = 0L
                        } else {
                            // With no player, duration is 0. Otherwise the player duration is used, and anything
                            // above Int.MAX_VALUE stays at Int.MAX_VALUE.
                            duration = Int.MAX_VALUE.toLong()
                            if (player.duration > Int.MAX_VALUE.toLong()) {
                                LogInstrumentation.e(currentPlayerFragment.TAG, "duration greater than max")
                            } else {
                                duration = currentPlayerFragment.exoPlayer!!.duration.toInt().toLong()
                            }
                        }
                        if (duration > 0) {
                            duration /= 1000
                        }
                        // Completed means within the last 4 seconds. For a 120 s video, position
                        // 117 or later counts. Requiring position > 0 keeps a zero duration from
                        // counting.
                        val completed = position > duration - 4 && position > 0
                        LogInstrumentation.d(
                            ResourceFragment.TAG,
                            "cacheSeconds: position=$position duration=$duration completed=$completed"
                        )

                        // This cast throws if the host is not a PathologyActivity. A null activity
                        // ends the tick loop.
                        val activity = fragment.activity as PathologyActivity?
                        if (activity != null) {
                            activity.videoProgress = position.toLong()
                            activity.completed = completed
                            // Reposting keeps the loop going. It stops once tracking is off, the
                            // player is gone, or the activity is null.
                            fragment.progressHandler!!.postDelayed(fragment.progressRunnable!!, 2000)
                        }
                    }
                }
            }
            else -> {
                // hide all media containers
                fragment.placeholderView!!.visibility = View.GONE
                fragment.videoContainer!!.visibility = View.GONE
                fragment.noVideoView!!.visibility = View.GONE
            }
        }
    }

}
