/*
 * Routes clicks from several player controls to PlayerFragment actions, picking one by the kind
 * fixed at construction. Kind 0 resizes the media controller, 1 toggles play/pause, 2 starts the
 * player from the thumbnail, 3 opens the speed popup and schedules speedPopupTask, 4 toggles
 * captions, and any other value toggles full screen. The listener reads and writes the fragment's
 * fields directly. Kinds 1 and 3 dereference exoPlayer, mainHandler and speedPopupTask with !!, so
 * those must be non-null before such a click arrives.
 */
package com.telvetro.core.player

import androidx.core.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * handles click listeners shared between multiple ui elements
 */
class PlayerClickListener(
        private val fragment: PlayerFragment,
        private val kind: Int
) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        val tag = fragment.TAG
        when (kind)
        {
            0 -> {
                // A nullable lookup lets a missing controller root fall through to the logged else
                // branch instead of throwing.
                val root = fragment.requireView().findViewById<View?>(R.id.media_controller_root)
                if (root != null) {
                    val newWidth = fragment.playerView.width
                    LogInstrumentation.d(tag, "onPlayerClick: adjustMediaControllerWidth to:$newWidth")
                    // The cast assumes the root sits in a FrameLayout. Assigning layoutParams back
                    // is what makes the view lay out again at the new width.
                    val layoutParams: FrameLayout.LayoutParams = root.layoutParams as FrameLayout.LayoutParams
                    layoutParams.width = newWidth
                    root.layoutParams = layoutParams
                } else {
                    LogInstrumentation.e(tag, "onPlayerClick: adjustMediaControllerWidth blocked by null objects")
                }
            }
            1 -> {
                LogInstrumentation.d(tag, "onPlayPauseClick:")

                // playWhenReady holds the toggle state. isPlaying and the button icon are kept in
                // step with it on both branches.
                if (fragment.exoPlayer!!.playWhenReady) {
                    fragment.exoPlayer!!.playWhenReady = false
                    fragment.isPlaying = false
                    fragment.playPauseButton.setImageDrawable(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.ic_media_play));
                    fragment.host?.refresh();
                } else {
                    // Caption tracks and the caption and bitrate settings are set up before
                    // playWhenReady becomes true, so they are in place when playback resumes.
                    fragment.prepareCaptionTracks()
                    fragment.applyCaptionsAndBitrate()

                    fragment.exoPlayer!!.playWhenReady = true
                    fragment.isPlaying = true
                    fragment.playPauseButton.setImageDrawable(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.ic_media_pause));
                    fragment.host?.refresh();
                }
            }
            2 -> {
                // Only a fragment that is not already playing prepares the player. The thumbnail
                // is hidden and the pause icon is shown at once, before playback has actually
                // begun.
                if (!fragment.isPlaying) {
                    LogInstrumentation.d(tag, "onClick thumbnail: preparePlayer")
                    fragment.videoThumbnail.visibility = View.GONE
                    fragment.preparePlayer(true)
                    fragment.playPauseButton.setImageDrawable(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.ic_media_pause));
                } else {
                    LogInstrumentation.d(tag, "onClick thumbnail: ignore we are playing or preparing")
                }
            }
            3 -> {
                // Negative offsets move the popup left by half its width and up by its full height
                // from the anchor's bottom-left, so it sits over the button. For example, a 200 x
                // 120 popup is shifted by -100 and -120.
                fragment.speedPopup.showAsDropDown(v, -fragment.speedPopupWidth / 2, -fragment.speedPopupHeight)
                with (fragment.mainHandler!!){
                    // Removing the pending task before posting it again restarts the 3000 ms
                    // delay, so repeated taps leave only one pending run, timed from the last tap.
                    this.removeCallbacks(fragment.speedPopupTask!!)
                    this.postDelayed(fragment.speedPopupTask!!, 3000)
                }
            }
            4 -> {
                // The current state is read from host.isLoading(). A null host counts as off.
                var wasVisible = fragment.host?.isLoading ?: false
                if (fragment.host != null) {
                    if (wasVisible) {
                        LogInstrumentation.d(tag, "captions was on, DISABLE NOW")
                    } else {
                        LogInstrumentation.d(tag, "captions was off, ENABLE NOW")
                    }
                    // The flipped value drives the button, the host's visibility and the track
                    // parameters, so all three stay in agreement.
                    wasVisible = !wasVisible
                    fragment.updateCaptionsButton(wasVisible)
                    fragment.host!!.setVisible(wasVisible)
                    val hasPermission = fragment.host!!.hasPermission()
                    fragment.setTrackParameters(fragment.host!!.getPosition(), wasVisible, hasPermission)
                } else {
                    LogInstrumentation.e(tag, "toggleCaption: parent is null, ignore")
                }
            }
            else -> {
                LogInstrumentation.d(tag, "onMaximizeClick:")
                fragment.toggleFullScreen()
            }
        }

    }
}
