/*
 * Turns a tap on a day screen button into one of two activities, chosen by the action code given
 * at construction. START_WORKOUT_CLICKED opens exercise selection. Any other code opens manual
 * entry and passes along the time of the selected day.
 */
package com.telvetro.hep.go.fragments

import android.content.Intent
import android.view.View
import com.telvetro.hep.go.activities.ManualEntryActivity
import com.telvetro.hep.go.activities.SelectExercisesActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class DayButtonClickListener(val dayFragment: DayFragment, val action: Int) : View.OnClickListener
{
    override fun onClick(view: View) {
        when (action) {
            START_WORKOUT_CLICKED -> {
                LogInstrumentation.d(DayFragment.TAG, "starting workout for today")
                dayFragment.startActivity(Intent(dayFragment.activity, SelectExercisesActivity::class.java))
            }
            else -> {
                // Every action other than START_WORKOUT_CLICKED lands here, so an unexpected code
                // behaves like MANUAL_LOG_CLICKED.
                LogInstrumentation.d(DayFragment.TAG, "manual log clicked")
                val intent = Intent(dayFragment.activity, ManualEntryActivity::class.java)
                // programManager must be set on the fragment before a manual log tap, because the
                // !! throws on null.
                intent.putExtra("manual_entry_date", dayFragment.programManager!!.stats.selectedDay.time)
                dayFragment.startActivity(intent)
            }
        }
    }

    companion object {

        val START_WORKOUT_CLICKED = 0
        val MANUAL_LOG_CLICKED = 1
    }
}
