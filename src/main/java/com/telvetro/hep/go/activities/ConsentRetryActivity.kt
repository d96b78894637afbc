/*
 * Shows why a telehealth consent was denied and hands the user's choice back to the caller as a
 * result code: -3 to resubmit, -4 when denied by cancel or back, -2 on logout. onCreate reads the
 * meeting id from the intent, shows a loading overlay and asks the server for the denied reason,
 * whose reply goes to ActivityResponseCallback with code 2.
 */
package com.telvetro.hep.go.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class ConsentRetryActivity : HepGoActivity()
{
    companion object
    {
        const val defaultCode = 0
    }

    lateinit var deniedSummary: TextView
    lateinit var deniedReasonText: TextView
    lateinit var consentLoadingOverlay: View
    lateinit var consentLoadingSpinner: ProgressSpinner

    lateinit var meetingId: String
    lateinit var defaultProviderName: String
    lateinit var defaultProviderLocation: String
    /**
     * Null until the reason arrives; onCreate sends its request only while this is still null.
     */
    var deniedReason: String? = null

    override fun logout() {
        setResult(-2)
        finish()
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        // return with denied result code
        setResult(-4)
        finish()
    }

    /**
     * User canceled dialog, abort the meeting and call finish
     */
    fun onCancelClick(view: View)
    {
        LogInstrumentation.d(logTag, "user canceled consent")
        // return with denied result code
        setResult(-4)
        finish()
    }

    /**
     * User has clicked resubmit.
     */
    fun onResubmitClick(view: View)
    {
        // return with retry result code
        setResult(-3)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent_retry)
        setEdgeToEdgePadding(findViewById(R.id.content_root))

        deniedSummary = findViewById(R.id.telehealthConsentDeniedSummary)!!
        deniedReasonText = findViewById(R.id.telehealthConsentDeniedReason)!!
        consentLoadingOverlay = findViewById(R.id.consentLoadingOverlay)!!
        consentLoadingSpinner = findViewById(R.id.consentLoadingSpinner)!!

        if (intent.hasExtra("meeting_id")) {
            // meetingId stays unassigned when the extra is missing, and reading a lateinit
            // property before assignment throws.
            meetingId = intent.getStringExtra("meeting_id")!!
        } else {
            // programming error, we need a meetingId!
            LogInstrumentation.e(logTag, "programmer error, missing meeting Id")
        }

        defaultProviderName = getString(R.string.telehealth_provider_default_name)
        defaultProviderLocation = getString(R.string.telehealth_provider_default_location)

        // show loading spinner until we can get the denied reason text from server
        consentLoadingOverlay.visibility = View.VISIBLE
        consentLoadingSpinner.startAnimation()

        if (deniedReason == null) {
            HepApplication.networkManager.getConsentDeniedReason(meetingId, ActivityResponseCallback(this, 2))
        }
    }

    override fun onResume()
    {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        handleBackgroundNotification()
    }
}
