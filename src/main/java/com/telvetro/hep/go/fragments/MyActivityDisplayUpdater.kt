package com.telvetro.hep.go.fragments

import android.view.View
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Updates the ui of my activity fragment. no data is refreshed, just ui updates only.
 *
 * @param activityFragment reference to fragment class
 * @param mode 0 shows the pager with its adapter; any other value updates the display for the
 * current online and sync state
 */
class MyActivityDisplayUpdater(
        val activityFragment: MyActivityFragment,
        val mode: Int
) : Runnable {

    /**
     * mode 0 shows the pager without checking network or sync state.
     */
    override fun run() {
        with(activityFragment) {
            when (mode) {
                0 -> {
                    // hide offline message and show the pager
                    offlineView!!.visibility = View.GONE
                    onlineView!!.visibility = View.VISIBLE
                    // "EEEE, MMM d" in US English gives, for example, "Monday, Jan 6", whatever
                    // the device locale.
                    dateHeader.text = SimpleDateFormat("EEEE, MMM d", Locale.US).format(programManager.stats.selectedDay)
                    mViewPager.adapter = pagerAdapter
                }
                else -> {
                    val logTag = MyActivityFragment.logTag
                    // check key line conditions - are we connected, is the stats offline and
                    // are we syncing
                    if (!HepApplication.isNetworkConnected() || programManager.stats.offline()) {
                        LogInstrumentation.d(logTag, "updateDisplay: stats offline")
                        // if we're offline, we show the offline message and icon and hide the
                        // lottie animation
                        offlineView!!.visibility = View.VISIBLE
                        onlineView!!.visibility = View.GONE
                        offlineIcon!!.visibility = View.VISIBLE
                        lottieView!!.visibility = View.GONE
                        offlineTitleView!!.setText(R.string.offline_title_offline)
                        offlineSubtitleView!!.setText(R.string.offline_subtitle_offline)
                        offlineFooterView!!.visibility = View.VISIBLE
                    } else if (programManager.stats.isSyncing || !programManager.exercisesReady()) {
                        LogInstrumentation.d(logTag, "updateDisplay: stats is syncing")
                        // while syncing, we show the syncing message, hide the offline icon and
                        // show the lottie animation
                        offlineView!!.visibility = View.VISIBLE
                        onlineView!!.visibility = View.GONE
                        offlineIcon!!.visibility = View.GONE
                        lottieView!!.visibility = View.VISIBLE
                        offlineTitleView!!.setText(R.string.offline_title_syncing)
                        offlineSubtitleView!!.setText(R.string.offline_subtitle_syncing)
                        offlineFooterView!!.visibility = View.GONE
                        // restart the animation from its asset for a single run, with the
                        // listener attached again
                        with(lottieView!!) {
                            // The listener is removed before it is added again, so repeated runs
                            // never attach it twice.
                            removeAnimatorListener(lottieListener)
                            cancelAnimation()
                            setImageAssetsFolder("images/")
                            setAnimation("data.json")
                            // A repeat count of 0 plays the animation once.
                            repeatCount = 0
                            addAnimatorListener(lottieListener)
                            playAnimation()
                        }
                    } else {
                        LogInstrumentation.d(logTag, "updateDisplay: stats is ready!")
                        // the online views are only shown once a running animation is nearly done
                        val progress = lottieView!!.progress
                        val animating = lottieView!!.isAnimating
                        when {
                            (progress > 0.9f && animating) || !animating -> {
                                LogInstrumentation.d(logTag, "showOnline: hide offline stuff, notify adapter change, update date")
                                offlineView!!.visibility = View.GONE
                                onlineView!!.visibility = View.VISIBLE
                                // Unlike mode 0, which assigns pagerAdapter as it is, this asserts
                                // it non-null.
                                pagerAdapter!!.notifyDataSetChanged()
                                dateHeader.text = SimpleDateFormat("EEEE, MMM d", Locale.US).format(programManager.stats.selectedDay)
                            }
                            else -> LogInstrumentation.d(logTag, "animation in progress... waiting")
                        }
                    }
                }
            }
        }
    }
}
