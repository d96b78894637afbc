/*
 * Shows the program's exercises and handouts in two two-column grids, each backed by its own
 * ExerciseAdapter. refresh reloads both adapters, then updateDisplay hides any empty section and
 * shows the empty view when both are empty. Program and resource events are received only while
 * the fragment is resumed, and each one triggers a refresh on the UI thread. onResume also
 * refreshes, which covers any events missed while the fragment was paused.
 */
package com.telvetro.hep.go.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.adapters.ExerciseAdapter
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * The Resources tab: the program's education handouts and exercises, each opening its detail pager.
 * New or changed items carry a badge until they are opened.
 */
class ResourcesFragment : MedBridgeFragment(), AppEventListener {
    var programManager: ProgramManager? = null
    var exerciseAdapter: ExerciseAdapter? = null
    var pathologyAdapter: ExerciseAdapter? = null
    var exercisesList: RecyclerView? = null
    var pathologiesList: RecyclerView? = null
    var exercisesHeading: View? = null
    var pathologiesHeading: View? = null
    var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_resources, container, false)
        val pm = ProgramManager.getInstance(requireActivity())
        programManager = pm
        emptyView = rootView.findViewById(R.id.resources_empty)
        exercisesHeading = rootView.findViewById(R.id.resources_exercises_heading)
        pathologiesHeading = rootView.findViewById(R.id.resources_pathologies_heading)
        // The boolean flag is the only difference between the two adapters: false here for
        // exercises, true below for handouts.
        exerciseAdapter = ExerciseAdapter(requireActivity(), false, pm)
        pathologyAdapter = ExerciseAdapter(requireActivity(), true, pm)
        exercisesList = rootView.findViewById<RecyclerView>(R.id.resources_exercises_list)!!.apply {
            layoutManager = GridLayoutManager(activity, 2)
            adapter = exerciseAdapter
        }
        pathologiesList = rootView.findViewById<RecyclerView>(R.id.resources_pathologies_list)!!.apply {
            layoutManager = GridLayoutManager(activity, 2)
            adapter = pathologyAdapter
        }
        // Sets the first visibility from the counts the adapters report just after construction;
        // the refresh in onResume then corrects it.
        updateDisplay()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        NotificationManager2.addListener(this)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        NotificationManager2.removeListener(this)
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.RESOURCES_UPDATED || event == AppEvent.PROGRAM_READY || event == AppEvent.PROGRAM_NEW_OR_DELETED) {
            LogInstrumentation.d(TAG, "onEvent: $event, refresh the lists")
            // Events may arrive off the main thread, and the adapters and views must be touched on
            // the UI thread.
            activity?.runOnUiThread { refresh() }
        }
    }

    /**
     * Reads the program's lists again, so new items and cleared badges show.
     */
    fun refresh() {
        // An event that arrives before the view exists or after it is destroyed is ignored.
        if (view == null) return
        // Items are reloaded before the adapters are notified, so each list rebinds against its
        // new data.
        exerciseAdapter?.loadItems()
        pathologyAdapter?.loadItems()
        exerciseAdapter?.notifyDataSetChanged()
        pathologyAdapter?.notifyDataSetChanged()
        updateDisplay()
    }

    private fun updateDisplay() {
        val exerciseCount = exerciseAdapter?.itemCount ?: 0
        val pathologyCount = pathologyAdapter?.itemCount ?: 0
        val exercisesVisibility = if (exerciseCount > 0) View.VISIBLE else View.GONE
        val pathologiesVisibility = if (pathologyCount > 0) View.VISIBLE else View.GONE
        exercisesHeading?.visibility = exercisesVisibility
        exercisesList?.visibility = exercisesVisibility
        pathologiesHeading?.visibility = pathologiesVisibility
        pathologiesList?.visibility = pathologiesVisibility
        // e.g. 0 exercises and 3 handouts: the exercise heading and list are gone, the handouts
        // show and the empty view is hidden.
        emptyView?.visibility = if (exerciseCount + pathologyCount == 0) View.VISIBLE else View.GONE
    }
}
