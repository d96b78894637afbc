package com.telvetro.hep.go.fragments

import android.view.View
import android.widget.TextView

/**
 * OnClickListener for the feedback options of FeedbackSkippedFragment.
 *
 * @param feedbackFragment reference back to the feedback fragment
 * @param clickIndex index of clicked option; any index above 4 is the "other" option
 */
class FeedbackClickListener(
        val feedbackFragment: FeedbackSkippedFragment,
        val clickIndex: Int
) : View.OnClickListener {
    /**
     * The view must be a TextView, or the casts below fail. Options 0 to 4 pass the label text of
     * their own option.
     */
    override fun onClick(view: View?) {
        // Here we handle our click event given the click index.
        when (clickIndex) {
            // for the fixed options, we'll just call on our selectOption method
            0 -> {
                with(feedbackFragment) {
                    selectOption(0,
                            view as TextView, viewTitleDifficultText.text.toString())
                }
            }
            1 -> {
                with(feedbackFragment) {
                    selectOption(1,
                            view as TextView, viewTitlePainText.text.toString())
                }
            }
            2 -> {
                with(feedbackFragment) {
                    selectOption(2,
                            view as TextView, viewUnsureText.text.toString())
                }
            }
            3 -> {
                with(feedbackFragment) {
                    selectOption(3,
                            view as TextView, viewTitleInapproText.text.toString())
                }
            }
            4 -> {
                with(feedbackFragment) {
                    selectOption(4,
                            view as TextView, viewTitlePreferText.text.toString())
                }
            }
            // the "other" option also shows or hides its text input
            else -> {
                with(feedbackFragment) {
                    // toggle otherOption check
                    if (feedbackSelected()[5]) {
                        // if otherOption is checked, hide the text input, deselect the option
                        // and clear focus so the cursor doesn't remain in the hidden input
                        otherVerticalLayout.visibility = View.GONE
                        // view is asserted non-null here, so a null view throws before the
                        // deselect.
                        deselectOption(view!!)
                        editTextConstraintLayout.clearFocus()
                    } else {
                        // show the text input and focus it again after 100ms
                        otherVerticalLayout.visibility = View.VISIBLE
                        editTextConstraintLayout.requestFocus()
                        editTextConstraintLayout.postDelayed({ editTextConstraintLayout.requestFocus() }, 100L)
                    }
                    // Runs in both branches, after the visibility change, and passes whatever text
                    // the other input currently holds, which may be empty.
                    selectOption(5,
                            view as TextView, otherOptionEditText.text.toString())
                }
            }
        }
    }
}
