/*
 * Runs a survey screen where the user gives a one-to-five star rating, answers whether progress
 * was made and, if not, picks a reason, then sends the answers. onCreate binds the views, reads
 * the survey id from the launching intent or saved state, and finishes at once if no id arrives.
 * Each click handler updates starRating or selectedReason and then calls updateSubmitButton, which
 * sets the submit button's enabled state and calls updateBranding to recolour it. onSubmitClick
 * locks the screen, builds an RtmSurveyPost, marks the survey as handled in ProgramManager, sends
 * it through the network manager and closes the activity.
 */
package com.telvetro.hep.go.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.PersistableBundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.network.json.RtmSurveyPost
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class RtmSurveyActivity : HepGoObserverActivity() {

    lateinit var programManager: ProgramManager

    lateinit var toolbar: Toolbar
    lateinit var surveySubmit: Button
    lateinit var surveyCancel: Button
    lateinit var progressNoButton: RadioButton
    lateinit var progressYesButton: RadioButton
    lateinit var episodeName: TextView
    lateinit var noProgressGroup: ViewGroup
    lateinit var noProgressQuestion: View
    lateinit var mainView: View

    /**
     * Zero means no id was supplied, and onCreate then finishes the activity.
     */
    var surveyId: Long = 0
    /**
     * Zero until a star is tapped, then 1 to 5; submit stays disabled while it is zero.
     */
    var starRating: Int = 0
    /**
     * Zero means no reason chosen; otherwise the 1-based position of the tapped child in
     * noProgressGroup.
     */
    var selectedReason: Int = 0
    /**
     * Set only at submit: 2 when Yes is checked, otherwise 1.
     */
    @JvmField var progress: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rtm_survey)
        setEdgeToEdgePadding(findViewById<View>(R.id.content_root)!!)
        toolbar = findViewById<Toolbar>(R.id.toolbar)!!

        val title: TextView = toolbar.findViewById<TextView>(R.id.title)!!
        title.text = HepApplication.getResourceString(R.string.rtm_survey_page_title)

        title.visibility = View.VISIBLE
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.navigationContentDescription = getString(R.string.ada_close)

        setSupportActionBar(toolbar)

        findViewById<View>(R.id.logo)!!.visibility = View.GONE
        noProgressQuestion = findViewById<View>(R.id.rtm_survey_question_two_optional_block)!!
        surveySubmit = findViewById<Button>(R.id.rtm_survey_submit)!!
        surveyCancel = findViewById<Button>(R.id.rtm_survey_cancel)!!
        progressYesButton = findViewById<RadioButton>(R.id.rtm_survey_question_one_progress)!!
        progressNoButton = findViewById<RadioButton>(R.id.rtm_survey_question_one_no_progress)!!
        mainView = findViewById<View>(R.id.rtm_survey_main_layout)!!
        episodeName = findViewById<TextView>(R.id.rtm_survey_episode_name)!!
        noProgressGroup = findViewById<ViewGroup>(R.id.rtm_survey_no_progress_group)!!

        programManager = ProgramManager.getInstance(this)
        episodeName.text = programManager.episodeName
        // Must run after the views and programManager are assigned, because it reads surveySubmit,
        // noProgressGroup and both progress buttons and tints them with the brand colour.
        updateBranding()

        if (savedInstanceState == null) {
            val intent = intent
            // The same key is written in both onSaveInstanceState overrides, so a recreated
            // activity keeps the same id through the branch below.
            surveyId = intent.getLongExtra("RtmSurveyActivity.surveyId", 0)
            if (surveyId == 0L) {
                LogInstrumentation.e(logTag, "error, rtm survey id not passed in, bail")
                finish()
            }
        } else {
            surveyId = savedInstanceState.getLong("RtmSurveyActivity.surveyId")
        }

        LogInstrumentation.d(logTag, "onCreate: show survey for id=$surveyId")
    }

    /**
     * The toolbar's close icon arrives as android.R.id.home and goes through onBackPressed; other
     * items are not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)

        outState.putLong("RtmSurveyActivity.surveyId", surveyId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putLong("RtmSurveyActivity.surveyId", surveyId)
    }

    fun onStarClicked(view: View) {
        var clicked = false
        // Stars are looked up by the resource names survey_star_1 to survey_star_5. The clicked
        // flag turns on only after star i is painted, so every star up to and including the tapped
        // one is filled. For example, tapping star 3 fills stars 1 to 3, clears 4 and 5 and sets
        // starRating to 3. If the view is none of the stars, all five are filled and the rating is
        // unchanged.
        for (i in 1..5) {
            val starViewName = "survey_star_" + i
            val starView: ImageView = findViewById(
                this.resources.getIdentifier(starViewName, "id", this.packageName)
            )!!
            if (!clicked) starView.setImageResource(R.drawable.ic_star_selected_yellow)
            else starView.setImageResource(R.drawable.ic_star_unselected)
            if (view.equals(starView)) {
                clicked = true
                starRating = i
            }
            // Runs once, after the last star is painted, so the button state reflects the new
            // rating.
            if(i == 5) {
                updateSubmitButton()
                LogInstrumentation.d(logTag, "starRating set to:" + starRating)
            }
        }
    }

    fun onSubmitClick(view: View) {
        LogInstrumentation.d(logTag, "submit clicked")
        // Ignores the tap unless updateSubmitButton has enabled the button.
        if (surveySubmit.isEnabled) {

            // Disables every view under the main layout so no further taps change the answers
            // while the request is made and the activity closes.
            disableViewTree(mainView)

            progress = if (progressYesButton.isChecked) 2 else 1
            var reasonId: Int? = null
            // The reason is sent only while No is checked. A reason picked earlier stays in
            // selectedReason after switching to Yes, but reasonId stays null then.
            if (progressNoButton.isChecked) {
                reasonId = if (selectedReason > 0) selectedReason else 8
            }

            LogInstrumentation.d(
                logTag, "submit network request now! progress=" + progress + ", reason=" + selectedReason
                        + ", stars=" + starRating
            )
            val rtmSurveyPost: RtmSurveyPost =
                RtmSurveyPost(surveyId, progress, starRating, reasonId)

            //network request!
            programManager.rtmSurveyDue = -1
            HepApplication.networkManager.sendRtmSurvey(rtmSurveyPost)

            finish()
        } else {
            LogInstrumentation.w(logTag, "submit disabled, ignore")
        }
    }

    fun onCancelClick(view: View) {
        LogInstrumentation.d(logTag, "cancel clicked")
        finish()
    }

    fun onProgressYesClick(view: View) {
        LogInstrumentation.d(logTag, "onProgressYesClick")
        // Hides the reason block but keeps selectedReason, which updateSubmitButton still tests.
        noProgressQuestion.visibility = View.GONE
        updateSubmitButton()
    }

    fun onProgressNoClick(view: View) {
        LogInstrumentation.d(logTag, "onProgressNoClick")
        noProgressQuestion.visibility = View.VISIBLE
        updateSubmitButton()
    }

    fun onNoReasonClick(view: View) {
        // Gives selectedReason the 1-based position of the tapped child, so the third option gives
        // 3. A view that is not a direct child leaves the value unchanged.
        for (i in 0..<noProgressGroup.childCount) {
            val child = noProgressGroup.getChildAt(i) as View
            if (view.equals(child)) {
                LogInstrumentation.d(logTag, "user selected reason id " + (i + 1))
                selectedReason = (i + 1)
            }
        }
        updateSubmitButton()
    }

    /**
     * Unchecked buttons are tinted grey and checked ones use the brand primary colour. A new list
     * is built for each button that is tinted.
     */
    fun createProgressColorStateList(): ColorStateList {
        val states = arrayOf<IntArray?>(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked))

        val colors = intArrayOf(
            ContextCompat.getColor(this, R.color.colorButtonGrey),
            programManager.brandPrimaryColor)

        return ColorStateList(states, colors)
    }

    fun updateBranding() {
        LogInstrumentation.d(logTag, "update Branding")
        // The submit colour follows its enabled state, so this must be called again after every
        // change to isEnabled, as updateSubmitButton does.
        if (surveySubmit.isEnabled) surveySubmit.setBackgroundColor(programManager.brandPrimaryColor)
        else surveySubmit.setBackgroundColor(this.getColor(R.color.colorButtonGrey))
        surveyCancel.setTextColor(programManager.brandPrimaryColor)

        for (i in 0..<noProgressGroup.childCount) {
            // The cast requires every child of noProgressGroup to be a CompoundButton; any other
            // child type throws here.
            val child = noProgressGroup.getChildAt(i) as CompoundButton
            CompoundButtonCompat.setButtonTintList(child, createProgressColorStateList())
        }

        CompoundButtonCompat.setButtonTintList(
            progressYesButton, createProgressColorStateList()
        )

        CompoundButtonCompat.setButtonTintList(
            progressNoButton, createProgressColorStateList()
        )
    }

    fun updateSubmitButton() {
        // enabled once a star rating is set and either progress was made
        // or a reason for no progress was selected, else disabled
        if (starRating > 0) {
            if (progressYesButton.isChecked || selectedReason > 0) {
                LogInstrumentation.d(logTag, "updateSubmitButton: enabled")
                surveySubmit.isEnabled = true
            } else {
                LogInstrumentation.d(logTag, "updateSubmitButton: disabled")
                surveySubmit.isEnabled = false
            }
        } else {
            LogInstrumentation.d(logTag, "updateSubmitButton: disabled")
            surveySubmit.isEnabled = false
        }
        // Repaints the submit button to match the enabled state set above.
        updateBranding()
    }

    companion object {
        /**
         * Walks the tree depth first and disables the view itself and every descendant.
         */
        fun disableViewTree(view: View) {
            view.isEnabled = false
            if (view is ViewGroup) {
                val group = view
                for (i in 0..<group.childCount) {
                    disableViewTree(group.getChildAt(i))
                }
            }
        }
    }
}
