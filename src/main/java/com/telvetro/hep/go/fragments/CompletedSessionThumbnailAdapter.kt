package com.telvetro.hep.go.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.squareup.picasso.Picasso

/**
 * List adapter for completed session(s) displayed on today's session page
 *
 * @param dayFragment fragment holding the completed sessions
 */
class CompletedSessionThumbnailAdapter(
        val dayFragment: DayFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // sessionIndex used to reference completedSessions object from dayFragment
    var sessionIndex = 0

    /**
     * sessionIndex must be a valid index into completedSessions. With the default 0, at least one
     * session is required.
     */
    override fun getItemCount(): Int {
        return dayFragment.completedSessions[sessionIndex].thumbnails.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.my_activity_completed_session_item, parent, false)

        return IconViewHolder(view).apply {
            iconView = view.findViewById(R.id.completed_session_thumbnail)
            checkView = view.findViewById(R.id.completed_session_item_badge)
        }
    }

    override fun onBindViewHolder(rawHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = rawHolder as IconViewHolder

        with(holder) {
            // set iconView to short var for easier reference
            val thumb = dayFragment.completedSessions[sessionIndex].thumbnails[position]
            val iconView = iconView

            // An empty image path loads a fixed default image instead.
            Picasso.get().load(thumb.first.ifEmpty { "https://cdn.example/hep-go/icon-exercise.png" }).into(iconView)
            // lastly, set the description of the iconView for screen reader accessibility
            if (thumb.third) {
                checkView.setImageResource(R.drawable.ic_check_small_green)
                iconView.contentDescription = "${thumb.second}${dayFragment.getString(R.string.ada_completed)}"
            } else {
                // Only a partial completion sets the grey check. Completed items keep the badge
                // image from the layout.
                checkView.setImageResource(R.drawable.ic_check_small_grey)
                iconView.contentDescription = "${thumb.second}${dayFragment.getString(R.string.ada_partially_completed)}"
            }
        }
    }
}
