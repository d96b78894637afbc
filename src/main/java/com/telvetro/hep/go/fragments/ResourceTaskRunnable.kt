package com.telvetro.hep.go.fragments

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import com.telvetro.core.player.PlayerFragment
import com.telvetro.hep.go.util.ScreenWidthTransformation
import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso
import java.util.HashMap

/**
 * Task runnable used to manage UI element changes when trying to render a video in the
 * [ResourceFragment]
 *
 */
class ResourceTaskRunnable(
    /**
     * Field containing a reference to the [ResourceFragment]
     */
    private val fragment: ResourceFragment,
    /**
     * Field containing the media url, or the video token when no url was found
     */
    private val videoUrl: String,
    /**
     * Field containing an int identifying the type of runnable to execute
     */
    private val mode: Int
) : Runnable {

    /**
     * Runs the action associated with the [mode]
     *
     * The action could be one of:
     * * 0 -> No video attached to the Resource
     * * 1 -> Video is available for the Resource
     * * other values -> Video URL was not provided or a video url was not found for the Resource
     *
     * @see Runnable.run
     */
    override fun run() {
        // Mode 1 comes from VideoUrlCallback on a stream URL and mode 2 on a network error. Mode 0
        // is also handled here, and any value other than 0 or 1 takes the else branch.
        when (mode) {
            0 -> {
                LogInstrumentation.d(ResourceFragment.TAG, "initializing with NO video")
                fragment.imageContainer!!.visibility = View.GONE
                fragment.noVideoView!!.visibility = View.VISIBLE
                if (fragment.isAdded) {
                    // Here videoUrl is loaded as an image into imageView, scaled by
                    // ScreenWidthTransformation. The isAdded check comes first because
                    // requireActivity throws when the fragment is detached.
                    val thumbRequest = Picasso.get().load(videoUrl)
                    val windowManager = fragment.requireActivity().windowManager
                    thumbRequest.transform(ScreenWidthTransformation(windowManager))
                    thumbRequest.into(fragment.imageView)
                }
            }
            1 -> {
                if (fragment.isPathology()) {
                    LogInstrumentation.d(ResourceFragment.TAG, "initProgressHandler")
                    // The handler and tick are only created here. Once posted,
                    // ProgressTickRunnable mode 0 reposts itself on the main thread every 2000 ms.
                    fragment.progressHandler = Handler(Looper.getMainLooper())
                    fragment.progressRunnable = ProgressTickRunnable(fragment, 0)
                }

                // if we have a video url, we don't need the placeholder view, display the video container
                fragment.placeholderView!!.visibility = View.GONE
                fragment.videoContainer!!.visibility = View.VISIBLE

                fragment.videoUri = Uri.parse(videoUrl)
                val playerFragment = PlayerFragment()
                fragment.playerFragment = playerFragment
                LogInstrumentation.d(playerFragment.TAG, "setCallback:")
                playerFragment.host = fragment
                playerFragment.repeatEnabled = false
                playerFragment.autoPlay = false

                if (fragment.isPathology()) {
                    val pathology = fragment.pathology!!
                    if (!TextUtils.isEmpty(pathology.image_url)) {
                        playerFragment.setThumbnailUrl(fragment.pathology!!.image_url)
                    }
                    // The player container takes this id so that the add below, which looks the
                    // container up by id, places the player inside it.
                    fragment.playerContainer!!.id = fragment.pathologyContainerId.toInt()
                    // begin the player fragment transaction from the fragment containing the video container
                    if (fragment.isAdded && !fragment.requireActivity().isFinishing) {
                        val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
                        val id = fragment.pathologyContainerId.toInt()
                        transaction.add(id, playerFragment, ResourceFragment.PATHOLOGY_VIDEO_TAG)
                        // The commit still goes through after the state is saved, but the added
                        // player may not survive a state restore.
                        transaction.commitAllowingStateLoss()
                    }
                    val images = fragment.pathology!!.images
                    if (!TextUtils.isEmpty(images)) {
                        fragment.showImages()
                    }
                } else {
                    val exercise = fragment.exercise!!
                    if (!TextUtils.isEmpty(exercise.image_file)) {
                        playerFragment.setThumbnailUrl(fragment.exercise!!.image_file)
                    }
                    // Same flow as the pathology branch, using the exercise container id and tag.
                    fragment.playerContainer!!.id = fragment.exerciseContainerId.toInt()
                    // begin the player fragment transaction from the fragment containing the video container
                    if (fragment.isAdded && !fragment.requireActivity().isFinishing) {
                        val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
                        val id = fragment.exerciseContainerId.toInt()
                        transaction.add(id, playerFragment, ResourceFragment.EXERCISE_VIDEO_TAG)
                        transaction.commitAllowingStateLoss()
                    }
                    val exerciseImages = fragment.exercise!!.images
                    if (!TextUtils.isEmpty(exerciseImages)) {
                        fragment.showImages()
                    }
                }
            }
            else -> {
                // if there is a list of images that is not empty call showImages
                if (fragment.isPathology() && fragment.pathology!!.images!!.isNotEmpty()) {
                    fragment.showImages()
                } else if (!fragment.isPathology() &&
                    fragment.exercise!!.images?.isNotEmpty() == true) {
                    fragment.showImages()
                } else {
                    // The token and current episode go into both the log line and the New Relic
                    // "VideoError" event.
                    val msg = "hide all media containers, NR-get_url_error token=$videoUrl episode=${fragment.programManager.currentEpisode}"
                    LogInstrumentation.e(ResourceFragment.TAG, msg)
                    val data = HashMap<String, Any>()
                    data["videoToken"] = videoUrl
                    data["episodeId"] = fragment.programManager.currentEpisode
                    NewRelic.recordCustomEvent("VideoError", "getUrlError", data)
                    if (fragment.isAdded) {
                        // ProgressTickRunnable mode 1 hides the placeholder, video and no-video
                        // views.
                        fragment.requireActivity().runOnUiThread(ProgressTickRunnable(fragment, 1))
                    }
                }

            }
        }
    }
}
