package androidx.media3.ui

import android.view.View
import com.telvetro.hep.go.activities.FeedbackEditSets

/**
 * App code merged under a library name. kind 1: the remove-set button of a FeedbackEditSets row;
 * the set at position is dropped from the edited sets and the list redrawn. Nothing changes while
 * the skipped mask is showing.
 */
class p(private val activity: Any, private val position: Int, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val sets = activity as FeedbackEditSets
                if (sets.disabledMaskView!!.visibility != View.VISIBLE && position < sets.setsModel.size) {
                    sets.setsModel.removeAt(position)
                    sets.setAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
