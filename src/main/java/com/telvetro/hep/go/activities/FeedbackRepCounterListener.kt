/*
 * Adjusts one set's rep count in a FeedbackEditSets model from a plus or minus button, keeping the
 * row's counter text and its spoken description in step with the model. Both actions do nothing
 * while the disabled mask of the sets is visible.
 */
package com.telvetro.hep.go.activities

import android.view.View

import com.telvetro.hep.go.R

/**
 * Action 1 adds a rep and action 0 removes one. Callers pick the action through the public
 * constructors, which differ only in the order of position and holder.
 */
class FeedbackRepCounterListener private constructor(
    val sets: FeedbackEditSets,
    val action: Int,
    val position: Int,
    val holder: ExerciseItemViewHolder
)
: View.OnClickListener
{
    // adds one rep
    constructor(sets: FeedbackEditSets, position: Int, holder: ExerciseItemViewHolder)
            : this(sets, 1, position, holder)

    // removes one rep
    constructor(sets: FeedbackEditSets, holder: ExerciseItemViewHolder, position: Int)
            : this(sets, 0, position, holder)

    override fun onClick(view: View)
    {
        when (action)
        {
            1 ->
                if (sets.disabledMaskView!!.visibility != View.VISIBLE)
                {
                    sets.setsModel[position] = sets.setsModel[position] + 1
                    holder.descriptionView.text = sets.setsModel[position].toString()
                    // The accessibility text is the ada_reps string followed by the new count, so
                    // it always matches the number shown.
                    holder.descriptionView.contentDescription = sets.getString(R.string.ada_reps) + sets.setsModel[position]
                }
            0 ->
                if (sets.disabledMaskView!!.visibility != View.VISIBLE)
                {
                    val counter = holder.descriptionView
                    // The floor of zero is read from the counter's text rather than from
                    // setsModel. For example, with the text "1", one tap makes both the text and
                    // the model 0, and later taps do nothing.
                    if (counter.text.toString().toInt() > 0)
                    {
                        sets.setsModel[position] = sets.setsModel[position] - 1
                        counter.text = sets.setsModel[position].toString()
                        counter.contentDescription = sets.getString(R.string.ada_reps) + sets.setsModel[position]
                    }
                }
        }
    }
}
