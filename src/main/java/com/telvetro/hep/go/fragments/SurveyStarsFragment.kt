/*
 * Shows the star-rating tab of the telehealth survey, restoring the rating held by the hosting
 * TelehealthSurveyActivity. onAttach copies the activity's selectedStarCount, and onCreateView
 * binds the message and logo views. onViewCreated paints five star icons filled up to that rating,
 * applies any pending message and attaches swipe handling tagged with the RATINGS tab index.
 * onResume asks the activity to refresh its display. The host must be a TelehealthSurveyActivity,
 * as each access casts to it.
 */
package com.telvetro.hep.go.fragments

import android.content.Context
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.TelehealthSurveyActivity
import com.telvetro.hep.go.model.SurveyFragment
import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class SurveyStarsFragment: MedBridgeFragment(), SurveyFragment {

    lateinit var mainLayout: View
    /**
     * Copied from the activity in onAttach. A value of 0 means no stars are chosen and leaves the
     * icons as the layout defines them.
     */
    var rating = 0
    lateinit var starsLogo: ImageView
    lateinit var messageView: TextView
    private var message: String = ""

    /**
     * Must be called before onViewCreated, where the message is applied once; an empty string
     * keeps the layout's text.
     */
    override fun setMessage(message: String) {
        this.message = message
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ContextCompat.getColor(context, R.color.colorButtonBlue)
        rating = (context as TelehealthSurveyActivity).selectedStarCount
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_survey_rating, container, false)
        messageView = mainLayout.findViewById(R.id.surveyFragmentMessage)!!
        starsLogo = mainLayout.findViewById(R.id.surveyStarsLogo)!!
        return mainLayout
    }

    override fun onResume() {
        super.onResume()
        // A detached fragment has a null activity, and the cast below would fail on it.
        if (!isAdded) return
        val activity = activity as TelehealthSurveyActivity
        activity.updateDisplay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as TelehealthSurveyActivity).setBrandedLogo(starsLogo)

        // Fill in the stars up to the saved rating
        if (rating > 0 && activity != null && !activity!!.isFinishing) {
            // Stars are found at runtime by the id names survey_star_1 to survey_star_5, so the
            // layout must declare all five or the !! throws. For example, rating 3 fills stars 1
            // to 3 and empties 4 and 5, and any rating above 5 fills all five.
            for (index in 1..5) {
                val starId = "survey_star_$index"
                val resourceIdentifier = resources.getIdentifier(starId, "id", activity!!.packageName)
                val starIcon: ImageView = mainLayout.findViewById(resourceIdentifier)!!
                if (index <= rating) {
                    starIcon.setImageResource(R.drawable.ic_star_selected)
                } else {
                    starIcon.setImageResource(R.drawable.ic_star_unselected)
                }
            }
        }

        if (message.isNotEmpty()) {
            messageView.text = message
        }

        // The detector listener and the touch listener both receive the RATINGS ordinal, which
        // names this page to them the same way the feedback tab passes FEEDBACK.
        val gestureDetector = GestureDetector(activity, GestureDetectorListener(this, TelehealthSurveyActivity.TABS.RATINGS.ordinal))
        val gestureTouchListener = GestureTouchListener(gestureDetector, TelehealthSurveyActivity.TABS.RATINGS.ordinal)
        mainLayout.setOnTouchListener(gestureTouchListener)

    }
}
