/*
 * Shows four counters from the shared ProgramManager's stats and keeps them current. onCreateView
 * binds the text views and fills them once. onStart registers for app events and fills them again,
 * and onStop unregisters, so updates arrive only while the page is started. A stats-ready or
 * stats-failure event triggers the same updateData refresh, posted to the UI thread.
 */
package com.telvetro.hep.go.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2

/**
 * All-time page of My Activity: the streaks and exercise count from the achievements call, and the
 * session count of the selected day.
 */
class AllTimeFragment : MedBridgeFragment(), AppEventListener {
    var programManager: ProgramManager? = null
    var currentStreakView: TextView? = null
    var allTimeStreakView: TextView? = null
    var totalExercisesView: TextView? = null
    var sessionsView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_my_activity_all_time, container, false)
        programManager = ProgramManager.getInstance(requireActivity())
        currentStreakView = rootView.findViewById(R.id.all_time_current_streak)
        allTimeStreakView = rootView.findViewById(R.id.all_time_streak)
        totalExercisesView = rootView.findViewById(R.id.all_time_total_exercises)
        sessionsView = rootView.findViewById(R.id.all_time_sessions)
        updateData()
        return rootView
    }

    // registered while started: the pager keeps the page next to the current one started only
    override fun onStart() {
        super.onStart()
        NotificationManager2.addListener(this)
        // Refreshed again on every start because the stats may have changed while the page was
        // stopped and not listening.
        updateData()
    }

    override fun onStop() {
        super.onStop()
        NotificationManager2.removeListener(this)
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.STATS_READY || event == AppEvent.STATS_FAILURE) {
            // Posted with runOnUiThread so the text views are set on the main thread, whatever
            // thread sent the event. Once the fragment is detached, activity is null and the event
            // is dropped.
            activity?.runOnUiThread { updateData() }
        }
    }

    fun updateData() {
        // Returns before touching any view until onCreateView has set programManager.
        val stats = (programManager ?: return).stats
        currentStreakView?.text = stats.currentStreak.toString()
        allTimeStreakView?.text = stats.allTimeStreak.toString()
        totalExercisesView?.text = stats.totalExercises.toString()
        sessionsView?.text = stats.sessionsToday.toString()
    }
}
