/*
 * Shows the thank-you screen after the survey, with the brand logo when a URL is set and the
 * bundled logo otherwise. The logo and its padding are hidden in landscape, and that check runs
 * again on each configuration change. The button and the back key both go through finishSession.
 * When the survey screen passed a room id, leaving restarts the app through SplashActivity;
 * otherwise this activity just finishes.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso

public class TelehealthSurveyDoneActivity : HepGoActivity() {

    /**
     * Set only when the intent carries "room_id"; finishSession uses null versus non-null to pick
     * how to leave.
     */
    private var roomId: String? = null

    private lateinit var surveyDoneLogo: ImageView
    private lateinit var portraitSurveyDoneBottomPadding: View
    private lateinit var portraitSurveyDonePadding: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telehealth_survey_done)

        surveyDoneLogo = findViewById(R.id.surveyDoneLogo)!!
        portraitSurveyDoneBottomPadding = findViewById(R.id.portraitSurveyDoneBottomPadding)!!
        portraitSurveyDonePadding = findViewById(R.id.portraitSurveyDonePadding)!!

        val programManager = ProgramManager.getInstance(this)
        surveyDoneLogo.contentDescription = programManager.brandName
        val brandUrl = programManager.brandLogoUrl
        // A null or blank brand URL falls back to the bundled header logo instead of asking
        // Picasso to load it.
        if (brandUrl.isNullOrBlank()) {
            surveyDoneLogo.setImageResource(R.drawable.logo_header)
        }
        else {
            Picasso.get().load(programManager.brandLogoUrl).into(surveyDoneLogo)
        }

        if(intent.hasExtra("room_id")) {
            roomId = intent.getStringExtra("room_id")
        }

        // Runs once at creation and again from onConfigurationChanged, so the logo and padding
        // always match the current orientation.
        updateLogoVisibility()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLogoVisibility()
    }

    private fun updateLogoVisibility () {

        // If we are in portrait, make BrandLogo visible
        val orientation = resources.configuration.orientation

        // Anything other than landscape, including an undefined orientation, takes the portrait
        // branch and shows the views.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            surveyDoneLogo.visibility = View.GONE
            portraitSurveyDoneBottomPadding.visibility = View.GONE
            portraitSurveyDonePadding.visibility = View.GONE
        }
        else {
            surveyDoneLogo.visibility = View.VISIBLE
            portraitSurveyDoneBottomPadding.visibility = View.VISIBLE
            portraitSurveyDonePadding.visibility = View.VISIBLE
        }
    }

    fun onBackToGo(view: View) {
        finishSession()
    }

    private fun finishSession() {

        // If we have roomId, we are an anonymous user on telehealth, not in an HEP session
        // Re-launch the app to get to the launch page
        if(roomId != null) {
            LogInstrumentation.d(TAG, "finishing anonymous session, re-launch app")
            val restartIntent = Intent(this, SplashActivity::class.java)
            restartIntent.putExtra("app_restart", true)
            // finish() comes before startActivity so this screen is not left behind the relaunched
            // app.
            finish()
            startActivity(restartIntent)
        }

        // If on Telehealth in an HEP or anonymous HEP session,
        // just end the activity to go back to the top of the activity stack
        else {
            LogInstrumentation.d(TAG, "finishing signed in session, just close this activity")
            finish()
        }
    }

    override fun onBackPressed() {
        // Back follows the same exit path as the button, so the restart-or-finish choice applies
        // to both.
        finishSession()
    }

    public override fun onResume() {
        super.onResume()
        handleBackgroundNotification()
    }
}
