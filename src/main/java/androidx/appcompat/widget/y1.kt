package androidx.appcompat.widget

import android.view.View
import android.widget.AdapterView
import com.telvetro.hep.go.activities.ConsentActivity

/**
 * Item-selected listener of the consent region spinner (kind 2, the only kind used). Position 0 is
 * the "select location" placeholder, so confirming is enabled only once a real region is chosen,
 * and the chosen position is kept as the region index.
 */
class y1(val target: Any, val kind: Int) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val activity = target as ConsentActivity
        activity.regionIndex = position
        activity.confirmButton.isEnabled = position > 0
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        (target as ConsentActivity).confirmButton.isEnabled = false
    }
}
