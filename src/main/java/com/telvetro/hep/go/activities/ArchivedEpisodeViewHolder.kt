/*
 * Represents one row of the archived-episode list and reacts to a tap on it. EpisodeListAdapter
 * binds the row's views and registers this holder as the row's click listener. onClick then
 * switches the program manager to the tapped episode when it differs from the current one, tells
 * the exercises fragment and refreshes the home page.
 */
package com.telvetro.hep.go.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ArchivedEpisodeViewHolder(val activity: HomeActivity, v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    val titleView: TextView = itemView.findViewById(R.id.episodeTitle)!!
    val subtitleView: TextView = itemView.findViewById(R.id.episodeSubtitle)!!
    val checkView: ImageView = itemView.findViewById(R.id.episodeSelectedCheck)!!
    val rowView: View = v
    val newIndicator: View = itemView.findViewById(R.id.newIndicatorDot)!!


    override fun onClick(v: View) {
        // The position is read when the tap happens. RecyclerView.NO_POSITION (-1) means the row
        // is mid layout update, so the tap is dropped instead of indexing archivedEpisodes with
        // -1.
        val clickPosition = bindingAdapterPosition

        if (clickPosition == -1) {
            LogInstrumentation.w(activity.logTag, "UI still updating, ignore")
            return
        }
        LogInstrumentation.d(activity.logTag, "archive episode Clicked:id=" + activity.programManager!!.archivedEpisodes[clickPosition].id)
        activity.showEpisodeSelector(false)
        val pm = activity.programManager!!
        val clickedEpisodeStableId = pm.currentEpisode
        val currentEpisodeStableId = pm.archivedEpisodes[clickPosition].id
        // Here clickedEpisodeStableId holds the manager's current episode and
        // currentEpisodeStableId holds the tapped row's id. The switch happens only when the
        // tapped id is non-null and differs: with current A, tapping B switches, while tapping A
        // only logs.
        if (currentEpisodeStableId != null && clickedEpisodeStableId != currentEpisodeStableId) {
            HepApplication.telehealthFlagB = true
            activity.programManager!!.changeToEpisode(currentEpisodeStableId!!)
            val ef = activity.exercisesFragment
            ef?.onEpisodeChanged()
            activity.refreshToGoPage()
        } else {
            LogInstrumentation.d(activity.logTag, "same episode clicked, just close")
            return
        }
    }

}
