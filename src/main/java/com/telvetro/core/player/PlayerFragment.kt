/*
 * Hosts a media3 ExoPlayer inside a PlayerView with custom play/pause, speed, captions and
 * fullscreen buttons, plus a thumbnail overlay shown while nothing plays. onCreateView finds the
 * views and builds the speed popup, and onStart then calls preparePlayer, which releases any
 * earlier player, builds a new one for host's imageUri and reapplies cached settings. Values that
 * can arrive before a player exists are kept in fields (muted, thumbnailUrl, repeatEnabled,
 * autoPlay) and read when preparePlayer runs. Caption choice, bitrate cap and speed flow from host
 * through applyCaptionsAndBitrate into setTrackParameters, which needs a live player and a filled
 * captionTracks list. onStop only stops playback, so the instance stays in exoPlayer until the
 * next preparePlayer releases it.
 */
package com.telvetro.core.player

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.PlayerView
import com.google.common.collect.ImmutableList
import com.telvetro.core.activities.ActivityControls
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation.d
import com.newrelic.agent.android.instrumentation.LogInstrumentation.e
import com.newrelic.agent.android.instrumentation.LogInstrumentation.w
import com.squareup.picasso.Picasso

/**
 * Fragment hosting the media player view and its custom controls.
 */
@Instrumented
open class PlayerFragment : MedBridgeFragment() {
    // main player view with custom controls
    val playerView: PlayerView get() = _playerView
    /**
     * Set in onCreateView, so reading playerView before the view exists throws.
     */
    lateinit var _playerView: PlayerView
    val videoThumbnail: ImageView get() = _videoThumbnail
    lateinit var _videoThumbnail: ImageView
    @JvmField
    var host: ActivityControls? = null
    /**
     * Replaced on each preparePlayer; releasePlayer does not clear it, so after stopPlayer it
     * still points at the released instance.
     */
    var exoPlayer: ExoPlayer? = null
    /**
     * Reset to Tracks.EMPTY each time preparePlayer builds a new player.
     */
    var currentTracks: Tracks? = null
    lateinit var playPauseButton: ImageButton
    lateinit var speedButton: ImageButton
    lateinit var ccButton: ImageButton
    lateinit var fullscreenButton: ImageButton

    // disables the thumbnail overlay
    var thumbnailDisabled = false
    lateinit var videoFragmentView: View

    var captionsOnIcon: Drawable? = null
    var captionsOffIcon: Drawable? = null
    lateinit var subtitleOnContentDescription: String
    lateinit var subtitleOffContentDescription: String
    var muted = false
    /**
     * Last non-zero volume saved by mutePlayer and restored by setMute(false); stays 0 until the
     * first real mute.
     */
    var volumeBeforeMute = 0f
    @JvmField
    var currentPosition = 0
    var captionTrackCount = 0
    /**
     * Filled by prepareCaptionTracks with supported, non-forced text tracks; setTrackParameters
     * only ever uses the first entry.
     */
    var captionTracks: List<TrackGroupItem> = emptyList()
    var trackNameFormatter: DefaultTrackNameProvider? = null
    var isPlaying = false
    var fullScreen = false
    var autoPlay = false

    // popup for speed control
    lateinit var speedPopup: PopupWindow
    /**
     * Natural size of the popup content, measured in onCreateView before the window is ever shown.
     */
    var speedPopupHeight = 0
    var speedPopupWidth = 0
    var selectedSpeedIcon: ImageView? = null
    var mainHandler: Handler? = null
    var speedPopupTask: PlayerActionRunnable? = null

    // video repeat switch
    var repeatEnabled = false

    // thumbnail
    @JvmField
    var thumbnailUrl: String? = null

    /**
     * Needs a non-null exoPlayer. The volume is saved only when it is above zero, so muting twice
     * does not overwrite volumeBeforeMute with 0 and a later unmute still has a level to restore.
     */
    fun mutePlayer() {
        d(TAG, "mutePlayer:")
        if (exoPlayer!!.volume > 0) {
            volumeBeforeMute = exoPlayer!!.volume
            exoPlayer!!.volume = 0f
        }
    }

    fun pausePlayer() {
        d(TAG, "pause:")
        if (exoPlayer == null) return
        exoPlayer!!.playWhenReady = false
        isPlaying = false
        // Skipped when detached, since requireActivity would throw.
        if (activity != null) playPauseButton.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_media_play))
    }

    /**
     * Collects the supported, non-forced text tracks of the current player.
     */
    fun prepareCaptionTracks() {
        // Both commands must be available; otherwise captionTracks and captionTrackCount keep
        // whatever values they had before.
        if (exoPlayer != null && exoPlayer!!.isCommandAvailable(Player.COMMAND_GET_TRACKS) && exoPlayer!!.isCommandAvailable(
                Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS
            )
        ) {
            val tracks = exoPlayer!!.currentTracks
            val textTracksAvailable: MutableList<TrackGroupItem> = ArrayList()
            for (groupIndex in tracks.groups.indices) {
                val trackGroup = tracks.groups[groupIndex]
                val trackType = trackGroup.type
                if (trackType == C.TRACK_TYPE_TEXT) {
                    for (trackIndex in 0 until trackGroup.length) {
                        if (trackGroup.isTrackSupported(trackIndex)) {
                            val format = trackGroup.getTrackFormat(trackIndex)
                            // A track counts as forced when the forced bit is set in its selection
                            // flags; such tracks are left out.
                            val isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0
                            if (!isForced) {
                                trackNameFormatter!!.getTrackName(format)
                                // Example: one text group of three tracks where track 1 is
                                // unsupported and track 2 is forced yields a single item for track
                                // 0, so captionTrackCount becomes 1.
                                textTracksAvailable.add(TrackGroupItem( tracks, groupIndex, trackIndex))
                            }
                        }
                    }
                }
            }
            // Copied into an immutable list so later readers see a fixed snapshot rather than the
            // working list.
            captionTracks = ImmutableList.copyOf(textTracksAvailable)
            captionTrackCount = captionTracks.size
            d(TAG, "prepareClosedCaptionTracks: text track count=$captionTrackCount")
        } else {
            d(TAG, "prepareClosedCaptionTracks: player not ready for getting tracks, bailout")
        }
    }

    fun preparePlayer(playWhenReady: Boolean) {
        if (activity == null || !isAdded) {
            d(
                TAG,
                "preparePlayer: activity null, bail"
            )
            return
        }
        d(TAG, "preparePlayer: playWhenReady=$playWhenReady")
        if (host == null) {
            e(TAG, "parent was not set or has gone away - bailout")
            return
        }
        val uri = host!!.imageUri
        // Runs before releasePlayer, so tracks come from the player left over from the previous
        // run; on the very first call exoPlayer is null and the lists stay empty.
        prepareCaptionTracks()

        currentTracks = Tracks.EMPTY
        // The old instance is released before a new one is built and attached to playerView.
        releasePlayer()
        d(
            TAG,
            "preparePlayer: MAKE NEW! playWhenReady=$playWhenReady uri=$uri"
        )
        // create new one and wire up
        val player = ExoPlayer.Builder( requireActivity()).build()
        player.addListener(PlayerEventListener(this))
        playerView.player = player
        exoPlayer = player
        val mediaItem = MediaItem.Builder().setUri(uri).build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.addListener(PlayWhenReadyListener(this, playWhenReady))
        player.shuffleModeEnabled = false
        // repeatEnabled only takes effect here, so changing it needs a new preparePlayer to apply.
        player.repeatMode = if (repeatEnabled) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        playerView.controllerAutoShow = false
        // Controls are enabled only when host.isEmpty2() returns true; controllerAutoShow is off
        // either way, so they appear only when shown explicitly.
        if (host!!.isEmpty2()) {
            d(
                TAG,
                "preparePlayer: show controls"
            )
            playerView.useController = true
        } else {
            d(
                TAG,
                "preparePlayer: DONT show controls"
            )
            playerView.useController = false
        }
        // Reapplies a mute that setMute cached while no player existed.
        if (muted) {
            mutePlayer()
        }
        playPauseButton.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_media_play))
        // The new player is not playing yet, so this shows the thumbnail unless it is disabled or
        // already visible.
        updateThumbnail()
    }

    fun releasePlayer() {
        d(TAG, "releasePlayer:")
        if (exoPlayer == null) return
        exoPlayer!!.release()
    }

    /**
     * preparePlayer releases the old player again itself; speedPopup must have been created in
     * onCreateView or the dismiss call throws.
     */
    fun restartPlayback() {
        d(TAG, "restartPlayback: preparePlayer")
        releasePlayer()
        preparePlayer(true)
        playerView.showController()
        speedPopup.dismiss()
        // Hidden after preparePlayer because its updateThumbnail call shows the overlay for the
        // not-yet-playing player.
        videoThumbnail.visibility = View.GONE
    }

    fun seekTo(millis: Int) {
        d(TAG, "seekTo:$millis")
        if (exoPlayer == null ) return
        exoPlayer!!.seekTo(millis.toLong())
    }

    fun applyCaptionsAndBitrate() {
        if (host == null) {
            e(
                TAG,
                "setCaptionsAndBitrate: parent is null, ignore"
            )
            return
        }
        // INVISIBLE keeps the button's layout space, so neighbouring controls do not shift.
        if (captionTrackCount == 0) {
            d(
                TAG,
                "no captions, hide button"
            )
            ccButton.visibility = View.INVISIBLE
        } else {
            d(
                TAG,
                "have captions, init button and player"
            )
            ccButton.visibility = View.VISIBLE
            updateCaptionsButton(host!!.isLoading)
        }
        // host.isLoading serves as the caption on/off flag (the same value that picks the button
        // icon above), hasPermission as the bitrate cap and position as the speed percentage.
        val isCaptions: Boolean = host!!.isLoading
        val isBitRate: Boolean = host!!.hasPermission()
        val speed = host!!.position
        setTrackParameters(speed, isCaptions, isBitRate)
    }

    /**
     * Shrink icon while fullscreen, stretch icon otherwise; requires speedPopup to exist.
     */
    fun updateFullscreenButton(fullScreen: Boolean) {
        if (activity == null) return
        if (fullScreen) {
            fullscreenButton.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_media_fullscreen_shrink))
        } else {
            fullscreenButton.setImageDrawable(requireActivity().getDrawable(R.drawable.ic_media_fullscreen_stretch))
        }
        // make the controls visible and dismiss the popup
        playerView.showController()
        speedPopup.dismiss()
    }

    /**
     * Use cache in case player isn't ready.
     * @param isMuted if on the player is muted
     */
    fun setMute(isMuted: Boolean) {
        d(TAG, "setMute:$isMuted")
        muted = isMuted
        if (exoPlayer == null) {
            w(TAG, "player not created yet - cache mute")
            return
        }
        if (muted) {
            mutePlayer()
        } else {
            d(TAG, "unmutePlayer:")
            // restore volume if it was muted
            if (volumeBeforeMute > 0 && exoPlayer!!.volume != volumeBeforeMute) {
                exoPlayer!!.volume = volumeBeforeMute
            }
        }
    }

    fun setPlaybackSpeed(speed: Int) {
        // Converts a percentage to a factor, for example 125 becomes 1.25f and 25 becomes 0.25f;
        // float division keeps the fraction.
        val speedFactor = speed / 100.0f
        d(TAG, "speed=$speed set parameter=$speedFactor")
        val param = PlaybackParameters(speedFactor)
        exoPlayer!!.playbackParameters = param
    }

    /**
     * A null argument leaves any previously stored URL in place.
     */
    fun setThumbnailUrl(thumb: String?) {
        if (thumb != null) {
            d(TAG, "setThumbnailImage:$thumb")
            thumbnailUrl = thumb
        } else {
            d(TAG, "setThumbnailImage: null")
        }
    }

    /**
     * Needs a non-null exoPlayer. Builds on the player's current selection parameters, so settings
     * not touched here are kept.
     */
    fun setTrackParameters(speed: Int, captions: Boolean, limitBitRate: Boolean) {
        if (captionTracks.isNotEmpty()) {
            d(
                TAG,
                "setTrackParameters: captions=$captions limitBitrate=$limitBitRate"
            )
            // Only the first collected caption track is forced as the text override; other caption
            // tracks are never selected by this method.
            val item = captionTracks.first()
            val mediaTrackGroup = item.group.mediaTrackGroup
            val builder = exoPlayer!!.trackSelectionParameters.buildUpon()
            builder.setOverrideForType(
                TrackSelectionOverride(
                    mediaTrackGroup,
                    ImmutableList.of(item.index)
                )
            )
            // toggle the on off
            builder.setTrackTypeDisabled(item.group.type, !captions)
            // setMaxVideoBitrate takes bits per second, so the cap is 90000, while Int.MAX_VALUE
            // lifts any limit.
            if (limitBitRate) {
                builder.setMaxVideoBitrate(90000)
            } else {
                builder.setMaxVideoBitrate(Int.MAX_VALUE)
            }
            exoPlayer!!.trackSelectionParameters = builder.build()
        } else {
            d(
                TAG,
                "setTrackParameters: cant set captions: missing text track details. limitBitrate=$limitBitRate"
            )
            // Without caption tracks only the bitrate cap changes and text selection is left as
            // the player had it.
            val builder = exoPlayer!!.trackSelectionParameters.buildUpon()
            if (limitBitRate) {
                builder.setMaxVideoBitrate(90000)
            } else {
                builder.setMaxVideoBitrate(Int.MAX_VALUE)
            }
            exoPlayer!!.trackSelectionParameters = builder.build()
        }
        // Speed is applied in both branches, after the track parameters.
        setPlaybackSpeed(speed)
    }

    fun startPlayback() {
        d(TAG, "start:")
        if (exoPlayer == null) return
        exoPlayer!!.playWhenReady = true
        isPlaying = true
    }

    fun stopPlayer() {
        d(TAG, "stop:")
        releasePlayer()
    }

    /**
     * Flips the flag and passes the new value to host.setEnabled, then refreshes the icon.
     */
    fun toggleFullScreen() {
        d(TAG, "toggleFullScreen: WAS:$fullScreen")
        if (fullScreen) {
            fullScreen = false
            host?.setEnabled(false)
        } else {
            fullScreen = true
            host?.setEnabled(true)
        }
        updateFullscreenButton(fullScreen)
    }

    /**
     * true shows captionsOffIcon with subtitleOffContentDescription; false shows the on pair.
     */
    fun updateCaptionsButton(enable: Boolean) {
        if (enable) {
            d(
                TAG,
                "updateCaptionsButton: captions enabled-set button to OFF"
            )
            ccButton.setImageDrawable(captionsOffIcon)
            ccButton.setContentDescription(subtitleOffContentDescription)
        } else {
            d(
                TAG,
                "updateCaptionsButton: captions NOT enabled-set button to ON"
            )
            ccButton.setImageDrawable(captionsOnIcon)
            ccButton.setContentDescription(subtitleOnContentDescription)
        }
    }

    /**
     * runOnUiThread executes the runnable at once only when called on the UI thread and otherwise
     * queues it, so off the UI thread the value returned is the field as it stood before that
     * runnable runs.
     */
    fun getCurrentPosition(): Int {
        val me = this
        if (isAdded) requireActivity().runOnUiThread(PlayerActionRunnable(me, 0))
        d(TAG, "getCurrentPosition:$currentPosition")
        return currentPosition
    }


    fun updateThumbnail() {
        d(TAG, "updateThumbnail:")
        // No player, or one that is playing, always hides the overlay.
        if (exoPlayer == null || exoPlayer!!.isPlaying) {
            videoThumbnail.visibility = View.GONE
            return
        }
        // An overlay that is already visible is left untouched, so a new URL is not reloaded while
        // it shows.
        if (thumbnailDisabled || videoThumbnail.visibility == View.VISIBLE) {
            d(
                TAG,
                "showThumbnail: disabled or already there"
            )
            return
        }
        if (thumbnailUrl != null) {
            d(
                TAG,
                "showThumbnail: about to load image"
            )
            loadImage(thumbnailUrl!!)
        } else if (exoPlayer!!.currentPosition < 1000) {
            videoThumbnail.setImageResource(R.drawable.ic_media_play)
        } else {
            videoThumbnail.setImageResource(R.drawable.ic_replay_white_48dp)
        }
        videoThumbnail.visibility = View.VISIBLE
    }

    private fun loadImage(path: String) {
        d(TAG, "loadImage:$path")
        // Skipped when the fragment is not added, so no image load starts for a detached fragment.
        if (!isAdded) return
        Picasso.get()
            .load(path)
            .into(videoThumbnail)
    }

    /**
     * requireActivity is called unconditionally further down, so this needs an attached activity
     * even though the popup setup checks for one.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        d(TAG, "onCreateView:")
        videoFragmentView = inflater.inflate(R.layout.video_fragment, container, false)
        _playerView = videoFragmentView.requireViewById(R.id.player_view)

        // set up click handlers for a media player
        playerView.setOnClickListener(PlayerClickListener(this, 0))
        playPauseButton = playerView.requireViewById(R.id.mb_play_pause)
        playPauseButton.setOnClickListener(PlayerClickListener(this, 1))
        _videoThumbnail = videoFragmentView.requireViewById(R.id.video_thumbnail)
        videoThumbnail.setOnClickListener(PlayerClickListener(this, 2))
        trackNameFormatter = DefaultTrackNameProvider(resources)
        speedButton = playerView.requireViewById(R.id.mb_speed)

        if (activity != null) {
            // Without a host the menu marks 100, the normal-speed row.
            val currentSpeed = host?.position ?: 100
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.player_speed_menu, null)
            val popupMenu = popupView.findViewById<LinearLayout>(R.id.speedMenuRoot)
            if (popupMenu != null) configureSpeedSelection(popupMenu, currentSpeed) else {
                e(
                    TAG,
                    "setupSpeedPopup: error configuring"
                )
            }

            // speedPopup, mainHandler and speedPopupTask are set only in this branch; speedPopup
            // is lateinit, so later dismiss calls depend on it having run.
            speedPopup = PopupWindow(
                popupView,
                300,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            // measure so the popup size is known
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            speedPopupHeight = popupView.measuredHeight
            speedPopupWidth = popupView.measuredWidth

            mainHandler = Handler(Looper.getMainLooper())
            speedPopupTask = PlayerActionRunnable(this, 1)
            d(
                TAG,
                "createPopUpWindow: height:$speedPopupHeight width:$speedPopupWidth"
            )
        } else {
            e(
                TAG,
                "setupSpeedPopup: activity is null"
            )
        }

        speedButton.setOnClickListener(PlayerClickListener(this, 3))
        ccButton = playerView.requireViewById(R.id.mb_captions)
        ccButton.setOnClickListener(PlayerClickListener(this, 4))
        captionsOnIcon =  requireActivity().getDrawable(R.drawable.ic_captions_on)
        captionsOffIcon =  requireActivity().getDrawable(R.drawable.ic_captions_off)
        subtitleOnContentDescription = getString(R.string.ada_disable_closed_caption)
        subtitleOffContentDescription = getString(R.string.ada_enable_closed_caption)

        fullscreenButton = playerView.requireViewById(R.id.mb_fullscreen_icon)
        fullscreenButton.setOnClickListener(PlayerClickListener(this, 5))

        return videoFragmentView
    }


    /**
     * Row i of the menu stands for _speedPercentages[i], and its first child must be an ImageView
     * check mark or the cast throws.
     */
    private fun configureSpeedSelection(popupMenu: LinearLayout, currentSpeed: Int) {
        val childCount = popupMenu.childCount
        for (i in 0 until childCount) {
            val viewChild = popupMenu.getChildAt(i)
            // Compares the exact class, so subclasses of LinearLayout are treated as wrong rows
            // and skipped.
            if (viewChild.javaClass == LinearLayout::class.java) {
                val viewGroup = viewChild as LinearLayout
                val childView = viewGroup.getChildAt(0)
                val speedBox = childView as ImageView
                if ( i >= _speedPercentages.size) {
                    e(
                        TAG,
                        "configureSpeedRow: programmer error, skipping"
                    )
                } else {
                    // Example: with currentSpeed 125 only row 4 shows its check mark and becomes
                    // selectedSpeedIcon; a speed not in the table leaves every mark hidden.
                    if ( _speedPercentages[i] == currentSpeed) {
                        speedBox.visibility = View.VISIBLE
                        selectedSpeedIcon = speedBox
                    } else {
                        speedBox.visibility = View.INVISIBLE
                    }
                    viewGroup.setOnClickListener(PlayerItemClickListener(this, i, speedBox, 0))
                }
            } else {
                e(
                    TAG,
                    "programmer error with speed selection menu"
                )
            }
        }
    }
    /**
     * A new player is built on every start, playing at once only when autoPlay is set.
     */
    override fun onStart() {
        super.onStart()
        d(TAG, "onStart: preparePlayer")
        preparePlayer(autoPlay)
    }

    /**
     * Stops the player without releasing it; release happens in the next preparePlayer or
     * stopPlayer.
     */
    override fun onStop() {
        super.onStop()
        d(TAG, "onStop:")
        speedPopup.dismiss()
        playerView.player?.apply {
            stop()
        }
        isPlaying = false
    }

    companion object {
        @JvmField
        val _speedPercentages = intArrayOf(25, 50, 75, 100, 125, 150, 200)
    }
}
