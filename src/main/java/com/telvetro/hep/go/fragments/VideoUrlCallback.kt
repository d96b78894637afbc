package com.telvetro.hep.go.fragments

import android.net.Uri
import com.telvetro.core.network.ErrorType
import com.telvetro.hep.go.activities.BaseNetworkCallback
import com.telvetro.hep.go.model.Video
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response

/**
 * Class used to handle the network callback for attempting to retrieve the video url from the
 * [ResourceFragment]
 *
 */
class VideoUrlCallback(
    /**
     * Field containing a reference to the [ResourceFragment]
     */
    private val fragment: ResourceFragment,
    /**
     * Field containing the video token the media url is requested for
     */
    private val videoUrl: String
) : BaseNetworkCallback() {

    /**
     * Overridden method to handle a generic error from retrieving a video url from the [ResourceFragment]
     *
     * @see BaseNetworkCallback.genericError
     */
    override fun genericError(
        type: ErrorType,
        msg: String?,
    ) {
        super.genericError(type, msg)
        LogInstrumentation.e(ResourceFragment.TAG, "error getting VideoURL")
        // Mode 2 takes the fallback branch, which shows images or else hides the media and reports
        // the error. requireActivity throws if the fragment is detached.
        if (fragment.isAdded) {
            fragment.requireActivity().runOnUiThread(ResourceTaskRunnable(fragment, videoUrl, 2))
        }
    }

    /**
     * Overridden method to handle a successful response from retrieving a video url from the [ResourceFragment]
     *
     * @see BaseNetworkCallback.success
     */
    override fun success(response: Response<Any>) {
        if (response.body() != null) {
            // The cast throws if the body is not a Video.
            val video = response.body() as Video?

            if (video?.stream != null) {
                val streamString: String = video.stream
                LogInstrumentation.d(ResourceFragment.TAG, "stream= " + Uri.parse(streamString))
                LogInstrumentation.d(ResourceFragment.TAG, "thumbnail= " + video.thumbnail)

                // Skipped when detached or finishing, because requireActivity would throw or the
                // UI is going away.
                if (fragment.isAdded && !fragment.requireActivity().isFinishing) {
                    fragment.requireActivity().runOnUiThread(ResourceTaskRunnable(fragment, streamString, 1))
                }
                return
            }
        }
        // A null body or stream is only logged. No runnable is posted, so the media views stay as
        // they are.
        LogInstrumentation.e(ResourceFragment.TAG, "error getting VideoURL, null response body")
    }
}
