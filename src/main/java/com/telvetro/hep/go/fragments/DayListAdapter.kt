package com.telvetro.hep.go.fragments

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * List Adapter - used for completed sessions and exercises to be done today.
 *
 * @param dayFragment the DayFragment whose lists are displayed
 * @param viewType 0 lists the completed sessions, any other value lists the exercises still to do
 */
class DayListAdapter(
        val dayFragment: DayFragment,
        val viewType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // assume item(s) setup in properties
        return if (this.viewType == 0)
            dayFragment.completedSessions.size
        else
            dayFragment.todoExercises.size
    }

    /**
     * The viewType argument is ignored. The adapter's own viewType picks the layout, so one
     * adapter only ever makes one kind of holder, and the cast in onBindViewHolder relies on that.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // the adapter's own type decides which layout is inflated
        return when (this.viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.my_activity_session_item, parent, false)
                HeaderViewHolder(view).apply {
                    titleView = view.findViewById(R.id.completed_session_heading)
                    subtitleView = view.findViewById(R.id.completed_session_time)
                    itemsList = view.findViewById(R.id.completed_session_image_list)
                }
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.select_exercise_list_item, parent, false)
                ProfileViewHolder(view).apply {
                    avatarView = view.findViewById(R.id.exercise_thumbnail)
                    nameView = view.findViewById(R.id.exercise_title)
                    detailView = view.findViewById(R.id.exercise_specs)
                    iconView = view.findViewById(R.id.exercise_select_icon)
                    footerView = view.findViewById(R.id.exercise_item_container)
                    badgeView = view.findViewById(R.id.exercise_sort_handle)
                    // divider holds the priority container and countView holds its background.
                    // Binding shows the first and tints the second.
                    divider = view.findViewById(R.id.exercise_priority_container)
                    countView = view.findViewById(R.id.exercise_priority_background)
                }
            }
        }
    }

    override fun onBindViewHolder(rawHolder: RecyclerView.ViewHolder, position: Int) {
        // given the adapter's type we fill in the views with data from the fragment
        when (this.viewType) {
            0 -> {
                with (rawHolder as HeaderViewHolder) {
                    titleView.text = dayFragment.completedSessions[position].sessionBucketName
                    // the session time is parsed without millis first, then with millis,
                    // and falls back to the current time
                    val sessionTime = dayFragment.completedSessions[position].sessionTime
                    // Only IllegalArgumentException leads to the second attempt. Any exception
                    // from the second attempt falls back to now, so a bad timestamp shows the
                    // current time instead of failing the bind.
                    val dateTime = try {
                        ISODateTimeFormat.dateTimeNoMillis().parseDateTime(sessionTime)
                    } catch (e: IllegalArgumentException) {
                        try {
                            val parsed = ISODateTimeFormat.dateTime().parseDateTime(sessionTime)
                            LogInstrumentation.e("f", "getSimpleTimeString: HAS millis")
                            parsed
                        } catch (inner: Exception) {
                            val today = DateTime()
                            LogInstrumentation.e("f", "getSimpleTimeString: unable to interpret date, use today")
                            today
                        }
                    }
                    // The formatter is local to each bind, in the device's default time zone. For
                    // example, 15:05 formats as "3:05 PM", and the replaces below turn it into
                    // "3:05 pm".
                    val format: DateFormat = SimpleDateFormat("h:mm a", Locale.US)
                    // Date(Long) takes milliseconds since the epoch.
                    subtitleView.text = format.format(Date(dateTime.millis)).replace("AM", "am").replace("PM", "pm")
                    // the thumbnails of a completed session are shown in a nested horizontal list
                    val thumbnailAdapter = CompletedSessionThumbnailAdapter(dayFragment)
                    // sessionIndex must be set before the adapter is attached, because its item
                    // count reads completedSessions[sessionIndex]. A new adapter and layout
                    // manager are created on every bind.
                    thumbnailAdapter.sessionIndex = position
                    itemsList.layoutManager = LinearLayoutManager(dayFragment.activity, LinearLayoutManager.HORIZONTAL, false)
                    itemsList.adapter = thumbnailAdapter
                }
            }
            else -> {
                with (rawHolder as ProfileViewHolder) {
                    // These are reset on every bind because holders are recycled. This list always
                    // hides the sort handle and select icon and always shows the thumbnail.
                    badgeView.visibility = View.GONE
                    iconView.visibility = View.GONE
                    avatarView.visibility = View.VISIBLE
                    // as view holders will be recycled, make sure to set all non-empty elements
                    // such as text, images, icons, badges, etc
                    nameView.text = dayFragment.todoExercises[position].exercise.name
                    detailView.text = dayFragment.todoExercises[position].exercise.repsSetsDosage(dayFragment.rep, dayFragment.reps, dayFragment.set, dayFragment.sets, dayFragment.holdSeparator, dayFragment.hold)
                    if (dayFragment.todoExercises[position].exercise.isPriority) {
                        // The preference is written only the first time a priority exercise is
                        // bound. Later binds read it and skip the write.
                        val priorityKey = PrefKey.PRIORITY_EXERCISE_VIEW
                        if (!priorityKey.getBoolean()) {
                            priorityKey.setBoolean(true)
                        }
                        // we need to make sure that the view is shown
                        divider.visibility = View.VISIBLE
                        // and lastly tint the badge with the brand color
                        val drawable: Drawable = countView.background.mutate()
                        // programManager must be non-null by bind time, or this throws.
                        DrawableCompat.setTint(drawable, dayFragment.programManager!!.brandPrimaryColor)
                    } else {
                        // The container is hidden explicitly because a recycled holder may have
                        // shown it for a priority exercise.
                        divider.visibility = View.GONE
                    }
                    // Picasso cancels any earlier request on this ImageView, so a recycled holder
                    // doesn't get a stale image.
                    Picasso.get().load(dayFragment.todoExercises[position].exercise.image_file).into(avatarView) //load file (from disk or web)
                }
            }
        }
    }
}
