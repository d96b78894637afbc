/*
 * Collects optional free-text feedback as one tab of the telehealth survey, keeping the text on
 * the hosting TelehealthSurveyActivity. onAttach reads the saved text and the counter format
 * string, onCreateView binds the views, and onViewCreated restores the text and message, adds
 * swipe gestures tagged with the FEEDBACK tab index, and caps input at 500 characters. Each edit
 * writes back to the activity, so the text comes back whenever the fragment is attached again. The
 * host must be a TelehealthSurveyActivity, because every access casts to it.
 */
package com.telvetro.hep.go.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.addTextChangedListener
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.TelehealthSurveyActivity
import com.telvetro.hep.go.model.SurveyFragment
import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class SurveyFeedbackFragment: MedBridgeFragment(), SurveyFragment {

    lateinit var mainLayout: View
    lateinit var logoView: ImageView
    lateinit var messageView: TextView
    lateinit var feedbackEditText: EditText
    lateinit var maxCountView: TextView
    lateinit var limitsText: String
    private var message: String = ""
    /**
     * This is a copy of the activity's text taken in onAttach. If it is null or empty, the edit
     * box keeps what the layout inflated.
     */
    var feedbackText: String? = null

    /**
     * Takes effect only if called before onViewCreated, which is the one place message is copied
     * into messageView; an empty string keeps the layout's own text.
     */
    override fun setMessage(message: String) {
        this.message = message
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        limitsText = context.getString(R.string.telehealth_survey_limits)
        // Reading the text here, before any view exists, lets onViewCreated put it back into the
        // new EditText.
        feedbackText = (context as TelehealthSurveyActivity).feedbackText
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.fragment_survey_additional, container, false)
        logoView = mainLayout.findViewById(R.id.surveyFeedbackLogo)!!
        feedbackEditText = mainLayout.findViewById(R.id.surveyFeedbackEditText)!!
        messageView = mainLayout.findViewById(R.id.surveyFragmentMessage)!!
        maxCountView = mainLayout.findViewById(R.id.surveyMaxCount)!!
        return mainLayout
    }

    override fun onResume() {
        super.onResume()
        // Once the fragment is detached, activity is null and the cast below would throw, so the
        // refresh is skipped.
        if (!isAdded) return
        val activity = activity as TelehealthSurveyActivity
        activity.updateDisplay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as TelehealthSurveyActivity).setBrandedLogo(logoView)

        if (feedbackText != null && feedbackText!!.isNotEmpty()) {
            feedbackEditText.setText(feedbackText)
        }

        if (message.isNotEmpty()) {
            messageView.text = message
        }

        val gestureDetector = GestureDetector(activity, GestureDetectorListener(this, TelehealthSurveyActivity.TABS.FEEDBACK.ordinal))
        val gestureTouchListener = GestureTouchListener(gestureDetector, TelehealthSurveyActivity.TABS.FEEDBACK.ordinal)
        mainLayout.setOnTouchListener(gestureTouchListener)

        // This 500 must match the 500 in the counter below, or the displayed remainder will not
        // match the real limit.
        feedbackEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(500))
        // Each change copies the text back to the activity and shows 500 minus the current length
        // through limitsText. For example, 120 typed characters show 380, and a cleared field
        // counts as 0 and shows 500.
        feedbackEditText.addTextChangedListener {
            (activity as TelehealthSurveyActivity).feedbackText = it?.toString()
            maxCountView.text = String.format(limitsText, 500 - (it?.length ?: 0))
        }
    }
}
