package androidx.media3.exoplayer

import android.content.Context
import android.media.metrics.LogSessionId
import android.media.metrics.MediaMetricsManager
import android.view.View
import android.webkit.WebChromeClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.HomeActivity
import sdk.pendo.io.views.custom.videoplayer.YoutubeFullScreenClient

/**
 * Runnable that runs one of several tasks, selected by [mType], on its stored parameters.
 *
 */
class v : Runnable {

    val mType: Int

    val mParam1: Any?
    val mParam2: Any?
    val mParam3: Any?
    val mBool: Boolean

    /**
     * General form: type 0 runs the media metrics task, 1 the tab logo, 2 the full-screen video
     * call, and any other value the last branch.
     */
    constructor(param1: Any?, bool: Boolean, param2: Any?, param3: Any?, type: Int) {
        mType = type
        mParam1 = param1
        mParam2 = param2
        mParam3 = param3
        mBool = bool
    }

    constructor(bool: Boolean, logoImage: ImageView?, activity: HomeActivity?, logoText: TextView?) {
        mType = 1
        mParam1 = logoImage
        mParam2 = activity
        mParam3 = logoText
        mBool = bool
    }

    constructor(player: YoutubeFullScreenClient?,
                view: View?, shouldShow: Boolean,
                callback: WebChromeClient.CustomViewCallback?) {
        mType = 2
        mParam1 = player
        mParam2 = view
        mParam3 = callback
        mBool = shouldShow
    }

    /**
     * Each branch casts the stored parameters to the types its constructor supplied; a mismatched
     * type throws ClassCastException.
     */
    override fun run() {
        when (mType) {
            0 -> {
                val context = mParam1 as Context
                val playerWrapper = mParam2 as d0
                val sessionRegister = mParam3 as androidx.media3.exoplayer.analytics.l
                // MediaMetricsManager may be unavailable, in which case only a log line is written
                // and nothing is stored.
                val playbackSession = context.getSystemService(Context.MEDIA_METRICS_SERVICE) as MediaMetricsManager?
                val session = playbackSession?.let {
                    androidx.media3.exoplayer.analytics.k(context, it.createPlaybackSession())
                }
                if (session == null) {
                    androidx.media3.common.util.a_2.v("ExoPlayerImpl", "MediaMetricsService unavailable.")
                } else {
                    // mBool decides only whether the session is passed on; the id is stored either
                    // way.
                    if (mBool) {
                        playerWrapper.u.Z.a(session)
                    }
                    val localSessionId = session.d_3.getSessionId()
                    // Locking sessionRegister keeps the check and replacement of the stored id
                    // together for other code that locks the same object.
                    synchronized(sessionRegister) {
                        val sessionIdHolder = sessionRegister.b
                        // Check the currently stored session id before replacing it
                        com.google.android.gms.dynamite.g.q(
                            androidx.media3.exoplayer.analytics.j.w(sessionIdHolder.s as LogSessionId?))
                        sessionIdHolder.s = localSessionId
                    }
                }
            }
            1 -> {
                val logoImage = mParam1 as ImageView
                val activity = mParam2 as HomeActivity
                val logoText = mParam3 as TextView
                val selectedTabIdKey = HomeActivity.SELECTED_ID_KEY
                // True shows the tab as selected in the program's brand color, false restores the
                // deselected color; programManager must be non-null when selecting.
                if (mBool) {
                    logoImage.isSelected = true
                    logoImage.setColorFilter(activity.programManager!!.brandPrimaryColor)
                    logoText.setTextColor(activity.programManager!!.brandPrimaryColor)
                } else {
                    logoImage.isSelected = false
                    logoImage.setColorFilter(null)
                    logoText.setTextColor(ContextCompat.getColor(activity, R.color.colorDeselectedTabIcon))
                }
            }
            2 -> {
                YoutubeFullScreenClient.a(mParam1 as YoutubeFullScreenClient?, mParam2 as View?,
                    mBool, mParam3 as WebChromeClient.CustomViewCallback?)
            }
            else -> {
                // Any type other than 0, 1 or 2 lands here, including values set through the
                // general constructor.
                sdk.pendo.io.y7.b.b(mParam1 as sdk.pendo.io.y7.b?,
                    mBool, mParam2 as sdk.pendo.io.y7.i?, mParam3 as sdk.pendo.io.y7.h?) }
        }
    }
}
