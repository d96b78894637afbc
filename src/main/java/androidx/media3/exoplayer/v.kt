package androidx.media3.exoplayer

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.HomeActivity

/**
 * Runnable that runs one of several tasks, selected by [mType], on its stored parameters.
 *
 */
class v : Runnable {

    val mType: Int

    val mParam1: Any?
    val mParam2: Any?
    val mParam3: Any?
    val mBool: Boolean

    /**
     * General form. Type 1 is the tab logo; the other types served the media and video libraries'
     * internals, which those libraries now do themselves, so they do nothing here.
     */
    constructor(param1: Any?, bool: Boolean, param2: Any?, param3: Any?, type: Int) {
        mType = type
        mParam1 = param1
        mParam2 = param2
        mParam3 = param3
        mBool = bool
    }

    constructor(bool: Boolean, logoImage: ImageView?, activity: HomeActivity?, logoText: TextView?) {
        mType = 1
        mParam1 = logoImage
        mParam2 = activity
        mParam3 = logoText
        mBool = bool
    }

    /**
     * Each branch casts the stored parameters to the types its constructor supplied; a mismatched
     * type throws ClassCastException.
     */
    override fun run() {
        when (mType) {
            1 -> {
                val logoImage = mParam1 as ImageView
                val activity = mParam2 as HomeActivity
                val logoText = mParam3 as TextView
                val selectedTabIdKey = HomeActivity.SELECTED_ID_KEY
                // True shows the tab as selected in the program's brand color, false restores the
                // deselected color; programManager must be non-null when selecting.
                if (mBool) {
                    logoImage.isSelected = true
                    logoImage.setColorFilter(activity.programManager!!.brandPrimaryColor)
                    logoText.setTextColor(activity.programManager!!.brandPrimaryColor)
                } else {
                    logoImage.isSelected = false
                    logoImage.setColorFilter(null)
                    logoText.setTextColor(ContextCompat.getColor(activity, R.color.colorDeselectedTabIcon))
                }
            }
        }
    }
}
