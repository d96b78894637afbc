package com.telvetro.hep.go.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamite.g
import androidx.fragment.app.Fragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.CompletedSession
import com.telvetro.hep.go.data.ExerciseEngagement
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.ExerciseSelection
import com.telvetro.hep.go.support.NotificationManager2
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Day page of My Activity: the sessions done on the selected day, with their exercises, and for
 * today the exercises still to do. Today's page starts a session; a past day's page opens manual
 * entry for that day.
 */
class DayFragment : Fragment(), AppEventListener {
    /**
     * Replaced with new lists by updateData rather than cleared, and the adapters are notified
     * afterwards.
     */
    var programManager: ProgramManager? = null
    var completedSessions: MutableList<CompletedSession> = ArrayList()
    var todoExercises: MutableList<ExerciseSelection> = ArrayList()

    // dosage labels for the to-do list
    lateinit var rep: String
    lateinit var reps: String
    lateinit var set: String
    lateinit var sets: String
    lateinit var holdSeparator: String
    lateinit var hold: String

    var sessionsList: RecyclerView? = null
    var todoList: RecyclerView? = null
    var noSessionsView: View? = null
    var todoHeading: View? = null
    var actionButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_my_activity_day, container, false)
        programManager = ProgramManager.getInstance(requireActivity())
        // Read here because getString needs an attached context; the lateinit labels throw if read
        // before onCreateView.
        rep = getString(R.string.select_exercises_rep)
        reps = getString(R.string.select_exercises_reps)
        set = getString(R.string.select_exercises_set)
        sets = getString(R.string.select_exercises_sets)
        holdSeparator = getString(R.string.select_exercises_hold_separator)
        hold = getString(R.string.select_exercises_hold)

        noSessionsView = rootView.findViewById(R.id.day_no_sessions)
        todoHeading = rootView.findViewById(R.id.day_todo_heading)
        actionButton = rootView.findViewById(R.id.day_action_button)
        // The second argument tells the two lists apart: 0 for the sessions list, 1 for the to-do
        // list. The !! throws if the layout lacks the view.
        sessionsList = rootView.findViewById<RecyclerView>(R.id.day_sessions_list)!!.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = DayListAdapter(this@DayFragment, 0)
        }
        todoList = rootView.findViewById<RecyclerView>(R.id.day_todo_list)!!.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = DayListAdapter(this@DayFragment, 1)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Filled here, not in onCreateView, because updateData returns while view is still null,
        // which it is until onCreateView has returned.
        updateData()
    }

    // registered while started: the pager keeps the page next to the current one started only
    override fun onStart() {
        super.onStart()
        NotificationManager2.addListener(this)
        updateData()
    }

    override fun onStop() {
        super.onStop()
        NotificationManager2.removeListener(this)
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.STATS_READY || event == AppEvent.STATS_FAILURE) {
            activity?.runOnUiThread { updateData() }
        }
    }

    /**
     * Reads the selected day's sessions from StatsManager and, for today, the program's exercises
     * that no session of the day has done yet.
     */
    fun updateData() {
        val pm = programManager
        if (pm == null || view == null) return
        val stats = pm.stats
        completedSessions = stats.getSessionsInProgram(pm.allExercises)
        val todo: MutableList<ExerciseSelection> = ArrayList()
        if (stats.isToday) {
            // Collects every program_exercise_id that has a non-skipped engagement in today's
            // history. With program exercises 1, 2 and 3 and one post that completed 1 and skipped
            // 2, done is {1} and the to-do list holds 2 and 3. A null dayHistory leaves done
            // empty, so every exercise is to do.
            val done = HashSet<Long>()
            stats.dayHistory?.forEach { post ->
                for (engagement in post.exercise_engagements) {
                    if (engagement.status != ExerciseEngagement.STATUS_SKIPPED) {
                        done.add(engagement.program_exercise_id)
                    }
                }
            }
            for (exercise in pm.allExercises) {
                if (!done.contains(exercise.program_exercise_id)) {
                    val selection = ExerciseSelection()
                    selection.exercise = exercise
                    todo.add(selection)
                }
            }
        }
        todoExercises = todo
        LogInstrumentation.d(TAG, "updateData: sessions=${completedSessions.size} todo=${todoExercises.size} today=${stats.isToday}")

        noSessionsView?.visibility = if (completedSessions.isEmpty()) View.VISIBLE else View.GONE
        val todoVisibility = if (todoExercises.isEmpty()) View.GONE else View.VISIBLE
        todoHeading?.visibility = todoVisibility
        todoList?.visibility = todoVisibility
        // An archived episode hides the button on any day. Today shows the start-session action
        // only when the program has exercises, and a past day always offers manual logging. A new
        // listener replaces the old one on each refresh.
        actionButton?.let { button ->
            if (pm.isEpisodeArchived) {
                // an archived episode can't be logged to
                button.visibility = View.GONE
            } else if (stats.isToday) {
                button.visibility = if (pm.haveExercises()) View.VISIBLE else View.GONE
                button.setText(R.string.my_activity_start_session)
                button.setOnClickListener(DayButtonClickListener(this, DayButtonClickListener.START_WORKOUT_CLICKED))
            } else {
                button.visibility = View.VISIBLE
                button.setText(R.string.my_activity_log_day)
                button.setOnClickListener(DayButtonClickListener(this, DayButtonClickListener.MANUAL_LOG_CLICKED))
            }
        }
        // Full notifies, since both lists may have been replaced wholesale.
        sessionsList?.adapter?.notifyDataSetChanged()
        todoList?.adapter?.notifyDataSetChanged()
    }

    companion object {
        @JvmField
        val TAG: String = g.i0("DayFragment")
    }
}
