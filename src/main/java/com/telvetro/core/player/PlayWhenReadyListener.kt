package com.telvetro.core.player

import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Starts playback once the tracks are known, if requested, and then unregisters itself.
 */
class PlayWhenReadyListener(
    private val fragment: PlayerFragment,
    private val playWhenReady: Boolean
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        LogInstrumentation.d(fragment.TAG, "onTracksChanged: play if playWhenReady=$playWhenReady")
        if (playWhenReady) {
            // Caption tracks are prepared before captions and bitrate are applied.
            fragment.prepareCaptionTracks()
            fragment.applyCaptionsAndBitrate()
            // This block needs both exoPlayer and host to be non-null. The caption
            // steps above run regardless.
            fragment.exoPlayer?.let { player ->
                fragment.host?.run {
                    player.playWhenReady = true
                    fragment.isPlaying = true
                    finishActivity()
                    fragment.playPauseButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            fragment.requireActivity(),
                            R.drawable.ic_media_pause
                        )
                    )
                }
            }
        }
        // This runs on every call, whether or not playWhenReady is set. The !! throws if exoPlayer
        // is null, although the block above tolerates null.
        fragment.exoPlayer!!.removeListener(this)
    }
}
