package com.telvetro.hep.go.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.DeferredAction
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.SelfReporting
import com.telvetro.hep.go.data.SkippedReason
import com.telvetro.hep.go.support.AdherenceManager

/**
 * Feedback page asking why exercises were skipped: five fixed reasons and "other" with its own
 * text (FeedbackClickListener 0-5). The chosen reasons are written to every skipped exercise of
 * the post by saveReasons.
 */
class FeedbackSkippedFragment : MedBridgeFragment() {
    lateinit var viewTitleDifficultText: TextView
    lateinit var viewTitlePainText: TextView
    lateinit var viewUnsureText: TextView
    lateinit var viewTitleInapproText: TextView
    lateinit var viewTitlePreferText: TextView
    lateinit var viewOtherText: TextView
    lateinit var otherVerticalLayout: View
    lateinit var editTextConstraintLayout: View
    lateinit var otherOptionEditText: EditText
    var tintColor = 0
    private val selected = BooleanArray(6)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feedback_skipped, container, false)
        tintColor = (activity as SelfReporting).brandColor
        viewTitleDifficultText = view.findViewById(R.id.feedback_option_difficult)!!
        viewTitlePainText = view.findViewById(R.id.feedback_option_pain)!!
        viewUnsureText = view.findViewById(R.id.feedback_option_unsure)!!
        viewTitleInapproText = view.findViewById(R.id.feedback_option_inappropriate)!!
        viewTitlePreferText = view.findViewById(R.id.feedback_option_prefer_not)!!
        viewOtherText = view.findViewById(R.id.feedback_option_other)!!
        otherVerticalLayout = view.findViewById(R.id.feedback_other_layout)!!
        editTextConstraintLayout = view.findViewById(R.id.feedback_other_edit_container)!!
        otherOptionEditText = view.findViewById(R.id.feedback_other_edit)!!
        val options = arrayOf(viewTitleDifficultText, viewTitlePainText, viewUnsureText, viewTitleInapproText, viewTitlePreferText, viewOtherText)
        for (i in options.indices) {
            options[i].setOnClickListener(FeedbackClickListener(this, i))
        }
        return view
    }

    /** The "other" input, which gets the keyboard when the option opens (DeferredAction 23). */
    fun focusedEditText(): EditText = otherOptionEditText

    /** Which of the six options are chosen. */
    fun feedbackSelected(): BooleanArray = selected

    /**
     * Flips option index and shows its state on view. text is the option's label, or the text of
     * the "other" input for index 5.
     */
    fun selectOption(index: Int, view: TextView, text: String) {
        selected[index] = !selected[index]
        showChecked(view, selected[index])
        if (index == 5 && selected[index]) {
            otherOptionEditText.postDelayed(DeferredAction(this, 23), 200L)
        }
    }

    /** Shows view as not chosen. */
    fun deselectOption(view: View) {
        if (view is TextView) showChecked(view, false)
    }

    private fun showChecked(view: TextView, checked: Boolean) {
        val icon = ContextCompat.getDrawable(requireContext(), if (checked) R.drawable.ic_checkbox else R.drawable.ic_checkbox_empty)
        if (checked && tintColor != 0) icon?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        view.contentDescription = view.text.toString() + if (checked) " " + getString(R.string.ada_toggle_exercise_selected) else ""
    }

    /**
     * Writes the chosen reasons to every skipped exercise; "other" carries the typed text.
     */
    fun saveReasons() {
        val post = AdherenceManager.getInstance().currentPost ?: return
        for (exerciseId in post.skippedExerciseIds) {
            val reasons = ArrayList<SkippedReason>()
            for (i in selected.indices) {
                if (selected[i]) {
                    reasons.add(if (i == 5) SkippedReason(i, otherOptionEditText.text.toString()) else SkippedReason(i))
                }
            }
            post.setSkippedReasons(exerciseId, reasons)
        }
    }
}
