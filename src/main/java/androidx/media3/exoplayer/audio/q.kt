/*
 * Runnable whose integer type picks between two unrelated UI tasks on a stored activity, with the
 * Boolean flag meaning something different in each branch. Type 1 ends the loading state and then
 * either opens a calendar dialog or loads the selected day's exercises into the program manager
 * and redraws. Any other type sizes four thumbnail views for landscape or portrait using the
 * display density and, if chat is open, sets the chat container's height. All three fields are set
 * once in the constructor and only read in run.
 */
package androidx.media3.exoplayer.audio

import android.view.View
import android.view.ViewGroup
import com.telvetro.hep.go.activities.ManualEntryActivity
import com.telvetro.hep.go.activities.TelehealthActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Runnable that picks one of two tasks by mIdType: 1 finishes
 * ManualEntryActivity loading, any other value lays out TelehealthActivity thumbnails. mActivity
 * must match the chosen type or the casts throw ClassCastException.
 */
class q : Runnable {
    val mIdType: Int

    /**
     * In the type 1 branch, true opens the calendar and false loads exercises; in the other
     * branch, true means landscape and false means portrait.
     */
    val mFlag: Boolean
    val mActivity: Any?

    constructor(activity: Any?, flag: Boolean, idType: Int) {
        mIdType = idType
        mActivity = activity
        mFlag = flag
    }

    override fun run() {
        when (mIdType) {
            1 -> {
                val spinner = (mActivity as ManualEntryActivity).loadingSpinner
                val TAG = (mActivity as ManualEntryActivity).logTag

                // The spinner is stopped and the loading view hidden before either path, so both
                // the calendar and the exercise display show without the loading overlay.
                spinner.stopAnimation()
                (mActivity as ManualEntryActivity).loadingView.visibility = View.GONE

                if (mFlag) {
                    LogInstrumentation.d(TAG, "getAllPriorProgramVersions: open calendar")
                    (mActivity as ManualEntryActivity).openCalendarDialog()
                } else {
                    LogInstrumentation.d(TAG, "getAllPriorProgramVersions: find correct one, then show")

                    // currentExercises is assigned before setReportingExercises reads it back from
                    // the activity, so the program manager gets the newly computed list; swapping
                    // these two steps would pass the previous list. updateDisplay runs last so the
                    // screen reflects the new list.
                    val selectedDay = (mActivity as ManualEntryActivity).getExercisesForSelectedDay((mActivity as ManualEntryActivity).programManager)
                    (mActivity as ManualEntryActivity).currentExercises = selectedDay
                    (mActivity as ManualEntryActivity).programManager.setReportingExercises((mActivity as ManualEntryActivity).currentExercises)

                    (mActivity as ManualEntryActivity).updateDisplay()
                }
            }
            else -> {
                (mActivity as TelehealthActivity).showButtons()
                val TAG = (mActivity as TelehealthActivity).logTag

                val publisherThumbnailContainer = (mActivity as TelehealthActivity).publisherThumbnailContainer
                // Each view's layoutParams object is edited and then assigned back to the view,
                // since assigning layoutParams makes the view request a new layout and editing the
                // object alone does not.
                val pubCParams = publisherThumbnailContainer.layoutParams

                val publisherThumbnailDisabled = (mActivity as TelehealthActivity).publisherThumbnailDisabled
                val pubDParams = publisherThumbnailDisabled.layoutParams

                val clinicianThumbnailContainer = (mActivity as TelehealthActivity).clinicianThumbnailContainer
                val subCParams = clinicianThumbnailContainer.layoutParams

                val clinicianThumbnailDisabled = (mActivity as TelehealthActivity).clinicianThumbnailDisabled
                val subDParams = clinicianThumbnailDisabled.layoutParams

                val chatFragmentContainer = (mActivity as TelehealthActivity).chatFragmentContainer
                val chatParams = chatFragmentContainer.layoutParams

                // Handle the orientation change here from onRotation OR onResume
                if (mFlag) { // LANDSCAPE
                    LogInstrumentation.d(TAG, "onRotation/Resume: LANDSCAPE, ADJUST thumbnails")
                    // Dimensions are in dp and are converted to pixels, with toInt dropping the
                    // fraction: at density 2.625, 142 gives 372.75, which becomes 372, and 80
                    // gives exactly 210.
                    val pixelWidth = (142 * (mActivity as TelehealthActivity).displayDensity).toInt()
                    val pixelHeight = (80 * (mActivity as TelehealthActivity).displayDensity).toInt()

                    pubCParams.width = pixelWidth
                    pubCParams.height = pixelHeight
                    (mActivity as TelehealthActivity).publisherThumbnailContainer.layoutParams = pubCParams

                    pubDParams!!.width = pixelWidth
                    pubDParams.height = pixelHeight
                    (mActivity as TelehealthActivity).publisherThumbnailDisabled.layoutParams = pubDParams

                    subCParams.width = pixelWidth
                    subCParams.height = pixelHeight
                    (mActivity as TelehealthActivity).clinicianThumbnailContainer.layoutParams = subCParams

                    subDParams!!.width = pixelWidth
                    subDParams.height = pixelHeight
                    (mActivity as TelehealthActivity).clinicianThumbnailDisabled.layoutParams = subDParams

                    // The chat container's height is changed only while chat is open. If chat is
                    // closed, its existing height is left as is in both orientations.
                    if ((mActivity as TelehealthActivity).isChatOpen()) {
                        LogInstrumentation.d(TAG, "onRotation/Resume: chat showing, LANDSCAPE, hide thumbnails, hide main")
                        // In landscape the chat takes the full parent height.
                        chatParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        (mActivity as TelehealthActivity).chatFragmentContainer.layoutParams = chatParams
                    }
                } else { // PORTRAIT
                    // Portrait swaps the landscape values, so thumbnails become 80 dp wide by 142
                    // dp tall. At density 2.0 this is 160 by 284 pixels, compared with 284 by 160
                    // in landscape.
                    val pixelWidth = (80 * (mActivity as TelehealthActivity).displayDensity).toInt()
                    val pixelHeight = (142 * (mActivity as TelehealthActivity).displayDensity).toInt()

                    pubCParams.width = pixelWidth
                    pubCParams.height = pixelHeight
                    (mActivity as TelehealthActivity).publisherThumbnailContainer.layoutParams = pubCParams

                    pubDParams!!.width = pixelWidth
                    pubDParams.height = pixelHeight
                    (mActivity as TelehealthActivity).publisherThumbnailDisabled.layoutParams = pubDParams

                    subCParams.width = pixelWidth
                    subCParams.height = pixelHeight
                    (mActivity as TelehealthActivity).clinicianThumbnailContainer.layoutParams = subCParams

                    subDParams!!.width = pixelWidth
                    subDParams.height = pixelHeight
                    (mActivity as TelehealthActivity).clinicianThumbnailDisabled.layoutParams = subDParams

                    if ((mActivity as TelehealthActivity).isChatOpen()) {
                        LogInstrumentation.d(TAG, "onRotation: chat showing, PORTRAIT, 35% main")
                        // In portrait the chat uses the activity's partialChatHeight value instead
                        // of the full parent height.
                        chatParams.height = (mActivity as TelehealthActivity).partialChatHeight
                        (mActivity as TelehealthActivity).chatFragmentContainer.layoutParams = chatParams
                    }
                }
            }
        }
    }
}
