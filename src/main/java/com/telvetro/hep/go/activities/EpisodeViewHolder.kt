package com.telvetro.hep.go.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.model.EpisodeSummary
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class EpisodeViewHolder(
    val activity: HomeActivity,
    val rootView: View
) : RecyclerView.ViewHolder(rootView), View.OnClickListener {
    val titleView: TextView = rootView.findViewById<View>(R.id.episodeTitle) as TextView
    val subtitleView: TextView = rootView.findViewById<View>(R.id.episodeSubtitle) as TextView
    val selectedCheck: ImageView = rootView.findViewById<View>(R.id.episodeSelectedCheck) as ImageView
    val newIndicatorDot: View = rootView.findViewById(R.id.newIndicatorDot)!!

    override fun onClick(view: View) {
        // A result of -1 drops the click instead of indexing episodes with it. bindingAdapterPosition is called again
        // below, so it must return the same row throughout this handler.
        if (bindingAdapterPosition == -1) {
            LogInstrumentation.w(activity.logTag, "UI still updating, ignore")
            return
        }
        LogInstrumentation.d(
            activity.logTag,
            "episode Clicked:id=" + (activity.programManager!!.episodes[bindingAdapterPosition] as EpisodeSummary).id
        )
        // The episode selector closes in both branches, even when the same episode is clicked.
        activity.showEpisodeSelector(false)
        val currentEpisode = activity.programManager!!.currentEpisode
        val desiredEpisode = (activity.programManager!!.episodes[bindingAdapterPosition] as EpisodeSummary).id
        // Clicking the current episode only closes the selector. Any other non-null id switches episode,
        // then the exercises list and the page refresh.
        if (desiredEpisode != null && currentEpisode != desiredEpisode) {
            HepApplication.telehealthFlagB = true
            activity.programManager!!.changeToEpisode((activity.programManager!!.episodes[bindingAdapterPosition] as EpisodeSummary).id!!)
            activity.exercisesFragment?.onEpisodeChanged()
            activity.refreshToGoPage()

        } else {
            LogInstrumentation.d(activity.logTag, "same episode clicked, just close")
        }
    }
}
