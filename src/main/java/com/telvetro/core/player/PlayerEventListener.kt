/*
 * Turns Media3 player callbacks into updates on the owning PlayerFragment and its host. A playback
 * error becomes an activity title. Each state change hides the controller and dismisses the speed
 * popup. At the end of the media the player is rewound and paused. Track changes show an error
 * title when video or audio cannot be played. The listener reads and writes the fragment's
 * exoPlayer, isPlaying and currentTracks, so it must be attached to that same exoPlayer. exoPlayer
 * must still be non-null when STATE_ENDED arrives.
 */
package com.telvetro.core.player

import androidx.media3.common.C.TRACK_TYPE_AUDIO
import androidx.media3.common.C.TRACK_TYPE_VIDEO
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Handles player errors, playback state changes and changes in media tracks for a [PlayerFragment].
 */
class PlayerEventListener(
    private val fragment: PlayerFragment
) : Player.Listener {
    /**
     * Builds a readable label from error.errorCode by matching it against the PlaybackException
     * constants, so the title names the constant rather than showing a bare number.
     */
    override fun onPlayerError(error: PlaybackException) {
        LogInstrumentation.e(fragment.TAG, "onPlayerError")
        val errorString = when (error.errorCode) {
            PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
            PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT"
            PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR"
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR"
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED"
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
            PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
            PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED"
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
            PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
            PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
            PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
            PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
            PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED"
            PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED"
            PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST"
            PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
            PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
            PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED"
            PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED"
            PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE"
            PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE"
            else -> {
                // Codes not matched above are split at 1000000, the start of the range
                // PlaybackException leaves for app-defined codes. For example, 1000005 gives
                // "custom error code", and -1 gives "invalid error code".
                if (error.errorCode >= 1000000) {
                    "custom error code"
                } else {
                    "invalid error code"
                }
            }
        }
        // The error reaches the user only through the activity title. If host is null,
        // the log line is the only trace.
        fragment.host?.setTitle("Player Error: $errorString")
    }

    /**
     * Reacts to each Player.STATE_* value; any other value falls through the when and does
     * nothing.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE ->  // player has nothing to play yet
                LogInstrumentation.w(fragment.TAG, "STATE_IDLE: noop")
            Player.STATE_BUFFERING ->  // player cannot immediately play from the current position
                LogInstrumentation.d(fragment.TAG, "STATE_READY: buffering")
            Player.STATE_READY -> {  // player can immediately play from the current position
                // Both branches hide the controller and dismiss the speed popup. With autoPlay the
                // host's progress indicator is dismissed; without it the host's selection is
                // cleared instead.
                if (fragment.autoPlay) {
                    LogInstrumentation.d(fragment.TAG, "STATE_READY: hide controls")
                    fragment.playerView.hideController()
                    fragment.speedPopup.dismiss()
                    fragment.host?.dismissProgress()
                } else {
                    LogInstrumentation.d(fragment.TAG, "STATE_READY: hide controls")
                    fragment.playerView.hideController()
                    fragment.speedPopup.dismiss()
                    fragment.host?.clearSelection()
                }
                // Runs after either branch, so the thumbnail is refreshed on every STATE_READY
                // whatever autoPlay is.
                fragment.updateThumbnail()
            }
            Player.STATE_ENDED -> {  // player has finished playing the media
                LogInstrumentation.d(fragment.TAG, "STATE_ENDED: hide controls, reset to beginning")
                fragment.playerView.hideController()
                fragment.speedPopup.dismiss()
                // isPlaying is cleared before updateThumbnail is called, so any read of the flag
                // during that call sees playback as stopped.
                fragment.isPlaying = false
                fragment.updateThumbnail()
                // Seeking to 0 with playWhenReady false leaves the media paused at its start,
                // ready to replay. The !! throws NullPointerException if the fragment has already
                // dropped its player.
                fragment.exoPlayer!!.apply {
                    seekTo(0)
                    playWhenReady = false
                }
                fragment.host?.clearSelection()
            }
        }
    }

    /**
     * Checks whether the new track set can be played and reports problems through the host title.
     * The check runs once for each distinct Tracks instance.
     */
    override fun onTracksChanged(tracks: Tracks) {
        LogInstrumentation.d(fragment.TAG, "onTracksChanged")
        // The test is by identity (===), not equals. A new Tracks object with the same content is
        // checked again, while the instance already stored is skipped.
        if (tracks === fragment.currentTracks) return

        // Passing true lets tracks that exceed the device's reported capabilities count as
        // supported. The message appears only when video tracks exist and none of them is
        // supported even under that looser test.
        if (tracks.containsType(TRACK_TYPE_VIDEO) && !tracks.isTypeSupported(
                TRACK_TYPE_VIDEO,
                true
            )
        ) {
            fragment.host?.setTitle(fragment.getString(R.string.error_unsupported_video))
        }

        if (tracks.containsType(TRACK_TYPE_AUDIO) && !tracks.isTypeSupported(
                TRACK_TYPE_AUDIO,
                true
            )
        ) {
            // This runs after the video check. If both video and audio are unsupported, the audio
            // message replaces the video one as the visible title.
            fragment.host?.setTitle(fragment.getString(R.string.error_unsupported_audio))
        }

        // Stored only after both checks, so a repeat callback with this same instance returns
        // early at the identity test.
        fragment.currentTracks = tracks
    }
}
