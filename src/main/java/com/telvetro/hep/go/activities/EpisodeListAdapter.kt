/*
 * Supplies the episode rows of a RecyclerView from activity.programManager, showing either
 * archivedEpisodes or episodes depending on listType. getItemCount, onCreateViewHolder and
 * onBindViewHolder all branch on listType in the same way. As a result, each bound holder is the
 * type the binder casts it to, and the list that is counted is the list that is indexed. Both row
 * types share one layout. The binder checks the row whose id matches the manager's current episode
 * and fills in the title and created date, while the holders handle taps.
 */
package com.telvetro.hep.go.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.LogInstrumentation

// listType 0 shows the archived episodes, any other value the current ones
class EpisodeListAdapter(val activity: HomeActivity, activity2: HepGoActivity, val listType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The count is read from the program manager on every call, so it matches the list that
     * onBindViewHolder indexes. programManager must be set before the list is laid out, or the !!
     * throws.
     */
    override fun getItemCount(): Int = when (listType) {
        0 -> activity.programManager!!.archivedEpisodes.size
        else -> activity.programManager!!.episodes.size
    }

    /**
     * 1. set click listener
     * 2. set selected check visibility
     * 3. set title
     * 4. set subtitle
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (listType) {
            0 -> {
                // The cast holds because onCreateViewHolder creates an ArchivedEpisodeViewHolder
                // whenever listType is 0; any other holder type here would throw
                // ClassCastException.
                val holderA = (holder as ArchivedEpisodeViewHolder)
                val rowSubtitle = holderA.subtitleView
                val rowSelectedCheck = holderA.checkView
                holderA.rowView.setOnClickListener(holderA)
                val pm = activity.programManager!!
                val currentEpisodeStableId = pm.currentEpisode
                val episodeId = pm.archivedEpisodes[position].id
                // The check shows only when the row id is non-null and equal to currentEpisode, so
                // a null id stays unchecked even if currentEpisode is also null. Both branches set
                // the visibility and the accessibility description, so a reused row never keeps
                // the previous row's state.
                if (episodeId == null || currentEpisodeStableId != episodeId) {
                    rowSelectedCheck.visibility = View.INVISIBLE
                    rowSelectedCheck.contentDescription = activity.getString(R.string.ada_toggle_exercise_not_selected)
                } else {
                    rowSelectedCheck.visibility = View.VISIBLE
                    rowSelectedCheck.contentDescription = activity.getString(R.string.ada_toggle_exercise_selected)
                }
                // Archived rows never show the new dot, whatever the episode's state.
                holderA.newIndicator.visibility = View.INVISIBLE
                holderA.titleView.text = pm.archivedEpisodes[position].getEpisodeName()
                val createdDateKey = pm.archivedEpisodes[position].getCreatedDate()
                if (createdDateKey != null) {
                    // The non-null created date is passed through g.I, and the result becomes the
                    // argument of the mec_created string.
                    val createdDateValueStr = com.google.android.gms.dynamite.g.I(createdDateKey)
                    rowSubtitle.text = activity.getString(R.string.mec_created, createdDateValueStr)
                } else {
                    LogInstrumentation.w(activity.logTag, "archived episode created date is null")
                    // Clearing the text keeps a reused row from showing another episode's date.
                    rowSubtitle.text = ""
                }
            }
            else -> {
                val holderC = (holder as EpisodeViewHolder)
                val rowSubtitle = holderC.subtitleView
                val rowSelectedCheck = holderC.selectedCheck
                val newIndicatorDot = holderC.newIndicatorDot
                holderC.rootView.setOnClickListener(holderC)
                val pm = activity.programManager!!
                val currentEpisodeStableId = pm.currentEpisode
                val episodeId = pm.episodes[position].id
                if (episodeId == null || currentEpisodeStableId != episodeId) {
                    rowSelectedCheck.visibility = View.INVISIBLE
                    rowSelectedCheck.contentDescription = activity.getString(R.string.ada_toggle_exercise_not_selected)
                } else {
                    rowSelectedCheck.visibility = View.VISIBLE
                    rowSelectedCheck.contentDescription = activity.getString(R.string.ada_toggle_exercise_selected)
                }
                // Current episodes show the dot only when isNewOrUpdated is true; the explicit
                // INVISIBLE resets a reused row.
                if (pm.episodes[position].isNewOrUpdated()) {
                    newIndicatorDot.visibility = View.VISIBLE
                } else {
                    newIndicatorDot.visibility = View.INVISIBLE
                }
                holderC.titleView.text = pm.episodes[position].getEpisodeName()
                val createdDateKey = pm.episodes[position].getCreatedDate()
                if (createdDateKey != null) {
                    val createdDateValueStr = com.google.android.gms.dynamite.g.I(createdDateKey)
                    rowSubtitle.text = activity.getString(R.string.mec_created, createdDateValueStr)
                } else {
                    LogInstrumentation.w(activity.logTag, "episode created date is null")
                    rowSubtitle.text = ""
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (listType) {
        0 -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.episode_list_item, parent, false)
            ArchivedEpisodeViewHolder(activity, view)
        }
        else -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.episode_list_item, parent, false)
            EpisodeViewHolder(activity, view)
        }
    }
}
