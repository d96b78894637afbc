/*
 * Runs the two-page post-visit survey: it requests the survey for the meeting id from the intent,
 * and then flips between a star-rating page and a feedback page inside survey_entry_container.
 * Star taps record a count and move to the feedback page, and the back button moves from feedback
 * to stars. Both pages read and write shared state on this activity: selectedStarCount,
 * feedbackText, the per-page messages and the question list. Submitting turns that state into one
 * answer per matching question and moves on to the done screen. The app-wide
 * telehealth-in-progress flag is raised in onStart and cleared on every exit path.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.telvetro.core.activities.MedBridgeActivity
import com.telvetro.core.activities.SlideDirection
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.fragments.SurveyFeedbackFragment
import com.telvetro.hep.go.fragments.SurveyStarsFragment
import com.telvetro.hep.go.model.SurveyFragment
import com.telvetro.hep.go.network.json.telehealth.SurveyQuestion
import com.telvetro.hep.go.network.json.telehealth.SurveyQuestionType
import com.telvetro.hep.go.network.json.telehealth.TelehealthSurveyPost
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso

public class TelehealthSurveyActivity : HepGoActivity() {

    /**
     * The page being shown; onCreate does not assign it, so it must be set before toggleSurveyPage
     * or updateDisplay runs, which is why onBackPressed and onConfigurationChanged check
     * isInitialized first.
     */
    lateinit var currentFragment: MedBridgeFragment
    /**
     * Only present when the intent carries "room_id"; it is forwarded to the done screen, which
     * uses it to decide how to leave.
     */
    private var roomId: String? = null
    private var meetingId: String? = null
    /**
     * Zero means no star has been picked; onSurveySubmit treats a count above zero as something
     * worth sending.
     */
    var selectedStarCount  = DEFAULT_STAR_COUNT
    // Written by the feedback page
    var feedbackText: String? = null
    /**
     * Display density, used to turn the dp constants below into pixel sizes in updateDisplay.
     */
    private var screenDensity : Float = 1f
    /**
     * An empty string means no message, and toggleSurveyPage only passes these messages to a page
     * when they are non-empty.
     */
    var starsMessage : String = ""
    var feedbackMessage : String = ""
    var surveyId : Int = 0

    /**
     * Read by onSurveySubmit; each entry's type decides whether it is answered with the star
     * count, with the feedback text, or not at all.
     */
    val questions = ArrayList<SurveyQuestion>()

    private lateinit var programManager: ProgramManager
    private lateinit var surveyLeftDot : ImageView
    private lateinit var surveyRightDot: ImageView
    lateinit var surveyLoadingOverlay: View
    lateinit var surveyLoadingSpinner: ProgressSpinner

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telehealth_survey)
        val contentRoot = findViewById<View>(R.id.content_root)
        setEdgeToEdgePadding(contentRoot)
        val surveyContainer = findViewById<FrameLayout>(R.id.survey_entry_container)

        surveyLeftDot = findViewById(R.id.surveyLeftDot)!!
        surveyRightDot = findViewById(R.id.surveyRightDot)!!
        surveyLoadingOverlay = findViewById(R.id.surveyLoadingOverlay)!!
        surveyLoadingSpinner = findViewById(R.id.surveyLoadingSpinner)!!

        if(intent.hasExtra("room_id")) {
            roomId = intent.getStringExtra("room_id")
        }

        // Read without a hasExtra check, so a missing extra leaves it null, and that null is what
        // gets passed to getSurvey and to submitTelehealthSurvey.
        meetingId = intent.getStringExtra("meeting_id")
        screenDensity = resources.displayMetrics.density
        programManager = ProgramManager.getInstance(this)
        LogInstrumentation.d(TAG, "just created programManager instance with activity")

        // The overlay and spinner are shown before the survey request is made, so the user sees
        // loading while the response is awaited.
        surveyLoadingOverlay.visibility = View.VISIBLE
        surveyLoadingSpinner.startAnimation()
        HepApplication.networkManager.getSurvey(meetingId, ActivityResponseCallback(this, 6))
    }

    /**
     * Restarts the app through SplashActivity with the "app_restart" flag; finish() runs first so
     * this screen is not left on the back stack.
     */
    fun skipSurvey() {

        LogInstrumentation.d(TAG, "skipping survey, re-launch app")
        val restartIntent = Intent(this@TelehealthSurveyActivity, SplashActivity::class.java)
        restartIntent.putExtra("app_restart", true)
        finish()
        startActivity(restartIntent)
    }

    /**
     * Swaps in a new instance of the other page each time, so a page keeps no state of its own
     * across switches and reloads its message from this activity; the two dots are updated to show
     * which page is current.
     */
    fun toggleSurveyPage() {

        // If we have star fragment, go to feedback fragment and vice versa
        if (currentFragment is SurveyStarsFragment) {

            currentFragment = SurveyFeedbackFragment()

            if (feedbackMessage.isNotEmpty())
                (currentFragment as SurveyFragment).setMessage(feedbackMessage)
            
            // Feedback is the second page, so it slides in with RIGHT, and going back to the stars
            // uses LEFT.
            showSurveyFragment(SlideDirection.RIGHT)

            surveyLeftDot.setImageResource(R.drawable.ic_dot_unselected)
            surveyRightDot.setImageResource(R.drawable.ic_dot_selected)
        }
        else {
            currentFragment = SurveyStarsFragment()

            if (starsMessage.isNotEmpty())
                (currentFragment as SurveyFragment).setMessage(starsMessage)
            
            showSurveyFragment(SlideDirection.LEFT)

            surveyLeftDot.setImageResource(R.drawable.ic_dot_selected)
            surveyRightDot.setImageResource(R.drawable.ic_dot_unselected)
        }
    }

    /**
     * Changes only the views of the page now showing, looking each one up with a null-safe
     * findViewById. In landscape the logo and the portrait padding are hidden and the text area is
     * resized; in portrait they are restored.
     */
    fun updateDisplay() {

        val orientation = resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val msg = "updateDisplay: landscape =" + isLandscape
        LogInstrumentation.d(TAG, msg)

        if (isLandscape) {
            if (currentFragment is SurveyStarsFragment) {

                findViewById<ImageView>(R.id.surveyStarsLogo)?.visibility = View.GONE
                findViewById<View>(R.id.portraitStarsPadding)?.visibility = View.GONE
            }
            else {
                findViewById<ImageView>(R.id.surveyFeedbackLogo)?.visibility = View.GONE
                findViewById<View>(R.id.portraitFeedbackPadding)?.visibility = View.GONE

                findViewById<EditText>(R.id.surveyFeedbackEditText)?.run {

                    val params = layoutParams
                    // The dp constant is scaled to pixels, e.g. 80 dp at density 2.0 gives a
                    // height of 160 px.
                    params.height = (EDIT_TEXT_HEIGHT_LANDSCAPE * screenDensity).toInt()
                    layoutParams = params
                }

                findViewById<LinearLayout>(R.id.surveyFeedbackTextContainer)?.run {

                    val params = layoutParams
                    params.width = (FEEDBACK_TEXT_WIDTH_LANDSCAPE * screenDensity).toInt()
                    layoutParams = params
                }
            }
        }
        else {
            if (currentFragment is SurveyStarsFragment) {

                findViewById<ImageView>(R.id.surveyStarsLogo)?.visibility = View.VISIBLE
                findViewById<View>(R.id.portraitStarsPadding)?.visibility = View.VISIBLE
            }
            else {
                findViewById<ImageView>(R.id.surveyFeedbackLogo)?.visibility = View.VISIBLE
                findViewById<View>(R.id.portraitFeedbackPadding)?.visibility = View.VISIBLE

                findViewById<EditText>(R.id.surveyFeedbackEditText)?.run {

                    val params = layoutParams
                    params.height = (EDIT_TEXT_HEIGHT_PORTRAIT * screenDensity).toInt()
                    layoutParams = params
                }
                findViewById<LinearLayout>(R.id.surveyFeedbackTextContainer)?.run {

                    val params = layoutParams
                    // In portrait the container goes back to filling its parent instead of the
                    // fixed landscape width.
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = params
                }
            }
        }
    }

    /**
     * Clears the telehealth flag first, then posts only when a star was picked or the feedback is
     * non-empty. The done screen is opened either way.
     */
    fun onSurveySubmit(view: View) {

        HepApplication.setTelehealthInProgress(false)

        if (selectedStarCount > 0 || feedbackText?.isNotEmpty() == true) {

            val surveyPost = TelehealthSurveyPost()
            val answers = ArrayList<TelehealthSurveyPost.SurveyAnswer>()

            surveyPost.setSurveyId(surveyId)
            surveyPost.setAnswers(answers)

            // Question types other than star rating and fill-in get no answer. For example, with
            // questions [STAR_RATING, FILL_IN], 4 stars and null feedback, the post holds "4" and
            // a null response.
            for(question in questions) {

                val questionType = question.getType()

                if(questionType == SurveyQuestionType.STAR_RATING.rawType) {

                    val answer = TelehealthSurveyPost.SurveyAnswer()
                    answer.setQuestionId(question.getQuestionId())
                    answer.setResponse(selectedStarCount.toString())
                    val localAnswers = surveyPost.getAnswers()!!
                    localAnswers.add(answer)
                }
                else if(questionType == SurveyQuestionType.FILL_IN.rawType) {

                    val answer = TelehealthSurveyPost.SurveyAnswer()
                    answer.setQuestionId(question.getQuestionId())
                    answer.setResponse(feedbackText)
                    surveyPost.getAnswers()!!.add(answer)
                }
            }

            HepApplication.networkManager.submitTelehealthSurvey(meetingId, surveyPost)
        }

        else {
            LogInstrumentation.w(TAG, "sendSurvey: don't have anything to send")
        }

        // Go to survey done page
        val surveyDoneIntent = Intent(this, TelehealthSurveyDoneActivity::class.java)
        roomId?.let {
            surveyDoneIntent.putExtra("room_id", it)
        }
        startActivity(surveyDoneIntent)
        finish()
    }

    fun onSurveySkip(view: View) {
        HepApplication.setTelehealthInProgress(false)
        skipSurvey()
    }

    /**
     * Walks the five stars in order by resource name. Every star up to and including the one
     * tapped is drawn selected, because the flag is only set after that star's image is chosen.
     * For example, tapping star 3 selects 1 to 3, unselects 4 and 5, and sets the count to 3.
     */
    fun onStarClicked(view:View) {

        var selectedStarClicked = false
        
        for (index in 1..5) {
            val starId = "survey_star_" + index
            val starResId: Int = resources.getIdentifier(starId, "id", packageName)
            val starImageView = findViewById<View>(starResId) as ImageView

            if (! selectedStarClicked) {
                starImageView.setImageResource(R.drawable.ic_star_selected)
            } else {
                starImageView.setImageResource(R.drawable.ic_star_unselected)
            }

            if (view == starImageView) {
                selectedStarClicked = true
                selectedStarCount = index
            }

            // The page switch is posted to the main looper, so it runs after this click handler
            // has returned rather than in the middle of it.
            if (index == 5) {
                Handler(Looper.getMainLooper()).post {
                    toggleSurveyPage()
                }
            }
        }
    }

    override fun onBackPressed() {

        // Go back to stars fragment
        if (::currentFragment.isInitialized && currentFragment is SurveyFeedbackFragment) {
            toggleSurveyPage()
        }
        else {
            HepApplication.setTelehealthInProgress(false)
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)
        if (::currentFragment.isInitialized) {
            updateDisplay()
        }
    }

    /**
     * Falls back to the bundled header logo when the brand URL is null or blank; otherwise Picasso
     * loads the image into the view asynchronously.
     */
    fun setBrandedLogo(imgView: ImageView) {

        LogInstrumentation.d(TAG, "setBrandedLogo: about to get brand name")

        imgView.contentDescription = programManager.brandName

        val brandUrl = programManager.brandLogoUrl

        if (brandUrl.isNullOrBlank()) {
            imgView.setImageResource(R.drawable.logo_header)
        }
        else {
            Picasso.get().load(programManager.brandLogoUrl).into(imgView)
        }
    }

    /**
     * Each direction maps to the matching MedBridgeActivity helper, and all of them target
     * survey_entry_container.
     */
    fun showSurveyFragment(direction: SlideDirection) {

        when (direction) {
            SlideDirection.LEFT -> MedBridgeActivity.showFragmentSlideLeft(this, currentFragment, R.id.survey_entry_container)
            SlideDirection.RIGHT -> MedBridgeActivity.showFragmentSlideRight(this, currentFragment, R.id.survey_entry_container)
            SlideDirection.REFRESH -> MedBridgeActivity.showFragmentRefresh(this, currentFragment, R.id.survey_entry_container)
            SlideDirection.INPLACE -> MedBridgeActivity.switchToFragment(this, currentFragment, R.id.survey_entry_container)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared here too, so it comes down even if the activity is destroyed without
        // going through submit, skip or back.
        HepApplication.setTelehealthInProgress(false)
    }

    override fun onStart() {
        super.onStart()
        // The flag is raised on each start, which pairs with the places that clear it.
        HepApplication.setTelehealthInProgress(true)
    }

    override fun onResume() {
        super.onResume()
        handleBackgroundNotification()
    }

    /** The survey pages, in swipe order. */
    enum class TABS { RATINGS, FEEDBACK }

    companion object {

        /**
         * These sizes are in dp and are multiplied by screenDensity in updateDisplay before use.
         */
        private const val EDIT_TEXT_HEIGHT_LANDSCAPE = 80
        private const val EDIT_TEXT_HEIGHT_PORTRAIT = 134
        private const val DEFAULT_STAR_COUNT = 0
        private const val FEEDBACK_TEXT_WIDTH_LANDSCAPE = 404
    }
}
