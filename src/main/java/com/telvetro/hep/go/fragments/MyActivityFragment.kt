package com.telvetro.hep.go.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.dynamite.g
import com.google.android.material.tabs.TabLayout
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.adapters.SectionsPagerAdapter
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * The My Activity tab: a day page and an all-time page of the patient's activity, for the day
 * StatsManager has loaded. While the stats are offline or syncing, an offline or syncing message
 * (with its animation) replaces the pages; MyActivityDisplayUpdater switches between the two.
 */
class MyActivityFragment : MedBridgeFragment(), AppEventListener {
    lateinit var programManager: ProgramManager
    lateinit var dateHeader: TextView
    lateinit var mViewPager: ViewPager
    var pagerAdapter: SectionsPagerAdapter? = null

    var onlineView: View? = null
    var offlineView: View? = null
    var offlineIcon: View? = null
    var lottieView: LottieAnimationView? = null
    var offlineTitleView: TextView? = null
    var offlineSubtitleView: TextView? = null
    var offlineFooterView: View? = null

    /**
     * When a syncing animation run ends, the display is checked again: it shows the pages once the
     * stats are ready, or plays another run while they are still syncing.
     */
    val lottieListener: Animator.AnimatorListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            updateDisplay()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_my_activity, container, false)
        programManager = ProgramManager.getInstance(requireActivity())
        onlineView = rootView.findViewById(R.id.my_activity_online)
        offlineView = rootView.findViewById(R.id.my_activity_offline)
        offlineIcon = rootView.findViewById(R.id.my_activity_offline_icon)
        lottieView = rootView.findViewById(R.id.my_activity_lottie)
        offlineTitleView = rootView.findViewById(R.id.my_activity_offline_title)
        offlineSubtitleView = rootView.findViewById(R.id.my_activity_offline_subtitle)
        offlineFooterView = rootView.findViewById(R.id.my_activity_offline_footer)
        dateHeader = rootView.findViewById<TextView>(R.id.my_activity_date_header)!!
        mViewPager = rootView.findViewById<ViewPager>(R.id.my_activity_pager)!!
        pagerAdapter = SectionsPagerAdapter(this, childFragmentManager)
        rootView.findViewById<TabLayout>(R.id.my_activity_tabs)!!.setupWithViewPager(mViewPager)
        // the pager gets its adapter first; the online/offline state is applied in onResume
        MyActivityDisplayUpdater(this, 0).run()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        NotificationManager2.addListener(this)
        updateDisplay()
    }

    override fun onPause() {
        super.onPause()
        NotificationManager2.removeListener(this)
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.STATS_READY || event == AppEvent.STATS_FAILURE || event == AppEvent.STATS_INPROGRESS) {
            LogInstrumentation.d(logTag, "onEvent: $event")
            updateDisplay()
        }
    }

    /**
     * Shows the offline, syncing or online state for the current stats, on the UI thread.
     */
    fun updateDisplay() {
        val host = activity
        if (host == null || !isAdded || view == null) {
            LogInstrumentation.d(logTag, "updateDisplay: detached - ignore")
            return
        }
        host.runOnUiThread(MyActivityDisplayUpdater(this, 1))
    }

    companion object {
        @JvmField
        val logTag: String = g.i0("MyActivityFragment")
    }
}
