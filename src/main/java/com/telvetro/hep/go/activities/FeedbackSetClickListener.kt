/*
 * Action 0 toggles the skipped state of a FeedbackEditSets. Any other action appends a new set
 * with zero reps and refreshes the list, unless the disabled mask is showing.
 */
package com.telvetro.hep.go.activities

import android.view.View

class FeedbackSetClickListener(
    val sets: FeedbackEditSets,
    val action: Int)
: View.OnClickListener
{
    override fun onClick(view: View)
    {
        when (action)
        {
            0 ->
                sets.toggleSkipped()
            else ->
                if (sets.disabledMaskView!!.visibility != View.VISIBLE)
                {
                    sets.setsModel.add(0)
                    sets.setAdapter.notifyDataSetChanged()
                }
        }
    }
}
