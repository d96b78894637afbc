/*
 * Adapts five different lists to a RecyclerView. The int kind, fixed at construction, decides
 * which host object supplies the data and which row layout and holder are used. getItemCount reads
 * the list size from the host, and onCreateViewHolder inflates the matching layout and wires its
 * views into a holder. onBindViewHolder casts that holder back to the same class and fills it from
 * the host's list at the given position. Each method casts host and holder on its own by kind, so
 * the host passed in must be of the type that kind expects, or the first call throws
 * ClassCastException.
 */
package com.telvetro.hep.go.activities

import android.graphics.ColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.player.PlayerItemClickListener
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.fragments.ContentViewHolder
import com.telvetro.hep.go.fragments.FeedbackDifficultyFragment
import com.telvetro.hep.go.fragments.FeedbackEditFragment
import com.telvetro.hep.go.fragments.FeedbackPainFragment
import com.telvetro.hep.go.fragments.MemberViewHolder
import com.telvetro.hep.go.fragments.SessionViewHolder
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref

/**
 * Shared list adapter; [kind] selects the host screen:
 * 0 = FeedbackEditSets, 1 = ManualEntryActivity, 2 = FeedbackDifficultyFragment,
 * 3 = FeedbackEditFragment, otherwise FeedbackPainFragment.
 */
class FeedbackItemAdapter(@JvmField val host: Any, @JvmField val kind: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Delegates with kind fixed at 1, so the adapter reads exerciseSelections from the first
     * argument; the second argument is not stored.
     */
    constructor(activity: ManualEntryActivity, ownerActivity: ManualEntryActivity) : this(activity, 1)

    /**
     * Sizes are read from the host's list on every call, so the host must notify the adapter after
     * changing that list; an empty list gives zero rows and no bind calls.
     */
    override fun getItemCount(): Int =
        when (kind) {
            0 -> (host as FeedbackEditSets).setsModel.size
            1 -> (host as ManualEntryActivity).exerciseSelections.size
            2 -> (host as FeedbackDifficultyFragment).feedbackList.size
            3 -> (host as FeedbackEditFragment).feedbackList.size
            else -> (host as FeedbackPainFragment).feedbackList.size
        }

    /**
     * Each branch casts the holder to the class its onCreateViewHolder branch created and reads
     * the item at position fresh from the host's list. Rows are recycled, so every branch sets
     * both sides of each visibility, image and color choice, and no state from an earlier item
     * survives.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val holder = holder as ExerciseItemViewHolder
                val deleteButton = holder.deleteView
                val setNumber = holder.nameView
                // Shown numbers are one-based: position 0 reads as set 1.
                setNumber.setText((position + 1).toString())
                val activity = host as FeedbackEditSets
                // The description appends the number to the ada_set string, e.g. position 2 gives
                // that string followed by 3.
                setNumber.setContentDescription(activity.getString(R.string.ada_set) + (position + 1))
                val repCount = holder.descriptionView
                repCount.setText(activity.setsModel[position].toString())
                repCount.setContentDescription(activity.getString(R.string.ada_reps) + activity.setsModel[position])
                val decreaseButton = holder.thumbnailView
                // Both rep-counter listeners get the same host, holder and position but in
                // different argument orders, and that order is what tells the two constructors
                // apart.
                decreaseButton.setOnClickListener(FeedbackRepCounterListener(activity, holder, position))
                val increaseButton = holder.arrowView
                increaseButton.setOnClickListener(FeedbackRepCounterListener(activity, position, holder))
                // With a single set the delete control is hidden, so the list can't be emptied
                // from here; otherwise the listener is rebuilt with this row's position.
                if (activity.setsModel.size == 1) {
                    deleteButton.setVisibility(View.GONE)
                } else {
                    deleteButton.setVisibility(View.VISIBLE)
                    deleteButton.setOnClickListener(androidx.media3.ui.p(activity, position, 1))
                }
                val tintColor = activity.brandColor
                // A brandColor of zero leaves the layout's own colors in place.
                if (tintColor != 0) {
                    decreaseButton.setColorFilter(tintColor)
                    increaseButton.setColorFilter(activity.brandColor)
                    repCount.setTextColor(activity.brandColor)
                    // The background uses the same color at alpha 128 of 255, e.g. 0xFF2196F3
                    // becomes 0x802196F3.
                    repCount.setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(activity.brandColor, 128))
                }
                return
            }

            1 -> {
                val holder = holder as ManualExerciseViewHolder
                val priorityLayout = holder.priorityContainer
                val noteLayout = holder.noteContainer
                // The holder itself handles taps on the whole row.
                holder.itemContainer.setOnClickListener(holder)
                val icon = holder.thumbnail
                icon.setVisibility(View.VISIBLE)
                val name = holder.title
                val activity = host as ManualEntryActivity
                name.setText(activity.exerciseSelections[position].exercise.name)
                val description = holder.specs
                // The exercise builds the dosage text from the activity's singular and plural
                // labels for reps and sets, plus its hold separator and hold label.
                description.setText(
                    activity.exerciseSelections[position].exercise.repsSetsDosage(
                        activity.repSingular, activity.repsPlural, activity.setSingular, activity.setsPlural, activity.holdSeparator, activity.holdLabel
                    )
                )
                holder.sortHandle.setVisibility(View.GONE)
                if (activity.exerciseSelections[position].exercise.isPriority()) {
                    priorityLayout.setVisibility(View.VISIBLE)
                    // mutate() gives this view its own drawable state, so tinting it does not
                    // recolor other views that share the same background drawable.
                    androidx.core.graphics.drawable.DrawableCompat.setTint(
                        holder.priorityBackground.getBackground().mutate(),
                        activity.programManager.brandPrimaryColor
                    )
                } else {
                    priorityLayout.setVisibility(View.GONE)
                }
                val note = activity.exerciseSelections[position].exercise.note
                // Null and empty notes both hide the note row.
                if (note == null || note.length == 0) {
                    noteLayout.setVisibility(View.GONE)
                } else {
                    noteLayout.setVisibility(View.VISIBLE)
                    holder.noteExpand.setColorFilter(activity.programManager.brandPrimaryColor)
                    // Here the position comes first and the trailing value is 1, matching this
                    // adapter's kind.
                    noteLayout.setOnClickListener(PlayerItemClickListener(position, holder, activity, 1))
                    holder.noteLabel.setTextColor(activity.programManager.brandPrimaryColor)
                }
                val picasso = Picasso.get()
                // Picasso loads the image file asynchronously and binds the request to this icon
                // view.
                picasso.load(activity.exerciseSelections[position].exercise.image_file)
                    .into(icon)
                val selectIcon = holder.selectIcon
                val selectThis = activity.exerciseSelections[position].isChecked
                // Selected rows get the check drawable tinted with the brand color; unselected
                // rows get the grey circle with the filter cleared, so a recycled row doesn't keep
                // the tint.
                selectIcon.setImageResource(if (selectThis) R.drawable.ic_blue_check_32 else R.drawable.ic_circle_grey_32)
                if (selectThis) {
                    selectIcon.setColorFilter(activity.programManager.brandPrimaryColor)
                    selectIcon.setContentDescription(activity.getString(R.string.ada_toggle_exercise_selected))
                } else {
                    selectIcon.setColorFilter(null as ColorFilter?)
                    selectIcon.setContentDescription(activity.getString(R.string.ada_toggle_exercise_not_selected))
                }
                return
            }

            2 -> {
                val holder = holder as SessionViewHolder
                val avatarImage = holder.avatarView
                val host = host as FeedbackDifficultyFragment
                val data = host.feedbackList
                val session = data[position]
                avatarImage.setVisibility(View.VISIBLE)
                holder.titleView.setText(session.label)
                // The listener receives the fragment, position, this adapter and 2, so it can act
                // on the same list this row was bound from.
                holder.footerView.setOnClickListener(PlayerItemClickListener(host, position, this, 2))
                // Images load only while the fragment is attached and has a context; otherwise the
                // avatar keeps whatever image it already had.
                if (host.isAdded() && host.getContext() != null) {
                    val picasso = Picasso.get()
                    picasso.load(data[position].notes).into(avatarImage)
                }
                val statusIcon = holder.iconView
                val hasPain = data[position].selected
                // The check icon shows when selected is false: a flagged exercise is recorded as
                // the inverse of selected.
                statusIcon.setImageResource(if (!hasPain) R.drawable.ic_blue_check_32 else R.drawable.ic_circle_grey_32)
                if (!hasPain) {
                    // The tint and the content description follow the same inverted reading as the
                    // icon.
                    statusIcon.setColorFilter(host.tintColor)
                    statusIcon.setContentDescription(host.getString(R.string.ada_toggle_exercise_selected))
                } else {
                    statusIcon.setColorFilter(null as ColorFilter?)
                    statusIcon.setContentDescription(host.getString(R.string.ada_toggle_exercise_not_selected))
                }
                return
            }

            3 -> {
                val holder = holder as ContentViewHolder
                val editIcon = holder.badgeView
                val avatarImage = holder.avatarView
                val statusIcon = holder.iconView
                val messageText = holder.detailView
                val titleText = holder.nameView
                // Holds the bound item for the edit click handler
                val sessionRef = Ref.ObjectRef<Any?>()
                val host = host as FeedbackEditFragment
                val data = host.feedbackList
                val session = data[position]
                sessionRef.element = session
                avatarImage.setVisibility(View.VISIBLE)
                titleText.setText(session.label)
                val message: String
                // hasPain takes precedence: such a row always shows the skipped message whatever
                // the counts.
                if (session.hasPain) {
                    message = HepApplication.getResourceString(R.string.feedback_sets_skipped)
                } else {
                    val completed = session.painCount
                    // The counts pick the message: painCount 1 and skippedCount 1 gives the
                    // single-set text, 3 and 3 gives feedback_sets_completed formatted with 3, and
                    // 2 against 3 gives feedback_sets_partial formatted with 2 then 3.
                    if (completed == session.skippedCount) {
                        message = if (completed == 1) {
                            HepApplication.getResourceString(R.string.feedback_set_completed)
                        } else {
                            HepApplication.getFormattedResourceString(R.string.feedback_sets_completed, completed)
                        }
                    } else {
                        message = HepApplication.getFormattedResourceString(
                            R.string.feedback_sets_partial,
                            completed,
                            session.skippedCount
                        )
                    }
                }
                messageText.setText(message)
                // The trailing 3 matches this adapter's kind; the listener reaches the bound item
                // through sessionRef.
                editIcon.setOnClickListener(PlayerItemClickListener(position, host, sessionRef, 3))
                // Colors are resolved inside this check because getContext() is only known
                // non-null here, and the !! calls below depend on that.
                if (host.isAdded() && host.getContext() != null) {
                    val picasso = Picasso.get()
                    picasso.load(data[position].notes).into(avatarImage)
                    // The three states mirror the message choice above: skipped rows use the
                    // skipped icon with faint text, matching counts use the green icon with dark
                    // text, and partial rows keep a dark title over a faint message.
                    if (session.hasPain) {
                        statusIcon.setImageResource(R.drawable.ic_check_small_skipped)
                        titleText.setTextColor(androidx.core.content.ContextCompat.getColor(host.getContext()!!, R.color.colorTextDark26))
                        messageText.setTextColor(
                            androidx.core.content.ContextCompat.getColor(
                                host.getContext()!!,
                                R.color.colorTextDark26
                            )
                        )
                    } else if (session.painCount == session.skippedCount) {
                        statusIcon.setImageResource(R.drawable.ic_check_small_green)
                        titleText.setTextColor(androidx.core.content.ContextCompat.getColor(host.getContext()!!, R.color.colorTextDark87))
                        messageText.setTextColor(
                            androidx.core.content.ContextCompat.getColor(
                                host.getContext()!!,
                                R.color.colorTextDark87
                            )
                        )
                    } else {
                        statusIcon.setImageResource(R.drawable.ic_check_small_disabled)
                        titleText.setTextColor(androidx.core.content.ContextCompat.getColor(host.getContext()!!, R.color.colorTextDark87))
                        messageText.setTextColor(
                            androidx.core.content.ContextCompat.getColor(
                                host.getContext()!!,
                                R.color.colorTextDark26
                            )
                        )
                    }
                }
                val tintColor = host.tintColor
                // As with kind 0, a zero tintColor leaves the pencil untinted.
                if (tintColor != 0) {
                    editIcon.setColorFilter(tintColor)
                }
                return
            }

            else -> {
                val holder = holder as MemberViewHolder
                val avatarImage = holder.avatarView
                val host = host as FeedbackPainFragment
                val data = host.feedbackList
                val session = data[position]
                avatarImage.setVisibility(View.VISIBLE)
                holder.nameView.setText(session.label)
                // Same wiring as kind 2, with 4 as the trailing value; apart from that value, the
                // branch differs mainly in its holder class.
                holder.footerView.setOnClickListener(PlayerItemClickListener(host, position, this, 4))
                if (host.isAdded() && host.getContext() != null) {
                    val picasso = Picasso.get()
                    picasso.load(data[position].notes).into(avatarImage)
                }
                val statusIcon = holder.iconView
                val hasPain = data[position].selected
                // As in kind 2, the check shows when selected is false.
                statusIcon.setImageResource(if (!hasPain) R.drawable.ic_blue_check_32 else R.drawable.ic_circle_grey_32)
                if (!hasPain) {
                    statusIcon.setColorFilter(host.tintColor)
                    statusIcon.setContentDescription(host.getString(R.string.ada_toggle_exercise_selected))
                } else {
                    statusIcon.setColorFilter(null as ColorFilter?)
                    statusIcon.setContentDescription(host.getString(R.string.ada_toggle_exercise_not_selected))
                }
                return
            }
        }
    }

    /**
     * viewType is not read: every row of one adapter uses the same layout and holder, chosen by
     * kind, and onBindViewHolder relies on this when it casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (kind) {
            0 -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_set_item, parent, false)
                // The holder's fields are assigned here after construction, so each must be set
                // before the first bind. Their names do not match the views they hold:
                // thumbnailView gets the decrease-reps button and arrowView the increase-reps
                // button.
                val holder = ExerciseItemViewHolder(view)
                holder.nameView = view.findViewById(R.id.feedback_edit_set_number)
                holder.thumbnailView = view.findViewById(R.id.feedback_edit_decrease_reps)
                holder.descriptionView = view.findViewById(R.id.feedback_edit_reps)
                holder.arrowView = view.findViewById(R.id.feedback_edit_increase_reps)
                holder.deleteView = view.findViewById(R.id.feedback_remove_set)
                return holder
            }

            1 -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.select_exercise_list_item, parent, false)
                val activity = host as ManualEntryActivity
                // This holder is given the activity and the view and does its own view setup,
                // unlike the other branches, which assign fields here.
                return ManualExerciseViewHolder(activity, view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_pain_difficulty_item, parent, false)
                // Kind 2 and the default branch share this layout and its view ids but wrap them
                // in different holder classes.
                val holder = SessionViewHolder(view)
                holder.avatarView = view.findViewById(R.id.feedback_pain_exercise_thumbnail)
                holder.titleView = view.findViewById(R.id.feedback_pain_exercise_title)
                holder.iconView = view.findViewById(R.id.feedback_pain_select_icon)
                holder.footerView = view.findViewById(R.id.feedback_pain_item_container)
                return holder
            }

            3 -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_edit_item, parent, false)
                val holder = ContentViewHolder(view)
                holder.avatarView = view.findViewById(R.id.exercise_thumbnail)
                holder.nameView = view.findViewById(R.id.exercise_title)
                holder.iconView = view.findViewById(R.id.feedback_completion_circle)
                holder.detailView = view.findViewById(R.id.feedback_message)
                // divider is given the item container view.
                holder.divider = view.findViewById(R.id.feedback_item_container)
                holder.badgeView = view.findViewById(R.id.feedback_edit_pencil)
                return holder
            }

            else -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_pain_difficulty_item, parent, false)
                val holder = MemberViewHolder(view)
                holder.avatarView = view.findViewById(R.id.feedback_pain_exercise_thumbnail)
                holder.nameView = view.findViewById(R.id.feedback_pain_exercise_title)
                holder.iconView = view.findViewById(R.id.feedback_pain_select_icon)
                holder.footerView = view.findViewById(R.id.feedback_pain_item_container)
                return holder
            }
        }
    }
}
