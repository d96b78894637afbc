package com.telvetro.hep.go.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.network.json.telehealth.TelehealthRegion
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class ConsentActivity : HepGoActivity()
{
    companion object
    {
        const val defaultCode = 0
    }

    lateinit var consentSpinner: Spinner
    lateinit var regionHeader: TextView
    lateinit var confirmButton: Button
    lateinit var consentWebView: WebView

    var regions = ArrayList<TelehealthRegion>()

    lateinit var meetingId: String
    var consentStatus: String? = null
    var consentCode: Int = 0
    var regionIndex: Int = 0

    override fun logout() {
        // Result code -2 marks a logout. A confirmed region returns its own id as the code
        // instead.
        setResult(-2)
        finish()
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }


    /**
     * User canceled dialog, abort the meeting and call finish
     */
    fun onCancelClick(view: View)
    {
        LogInstrumentation.d(logTag, "user canceled consent")
        // No result is set, so the caller receives Activity.RESULT_CANCELED.
        finish()
    }

    /**
     * User confirmed a region. Return it to the caller and finish.
     */
    fun onConfirmClick(view: View)
    {
        // Position 0 is the "select location" placeholder, so confirming does nothing until a real
        // region is chosen.
        if (consentSpinner.selectedItemPosition > 0)
        {
            val selected = consentSpinner.selectedItem as TelehealthRegion

            // Return region name to the caller.
            // Call setResult before finish.
            val output = Intent()
            output.putExtra("region_name", selected.name)
            // The region id is the result code. An id of -1, 0 or -2 would look the same as
            // RESULT_OK, RESULT_CANCELED or logout.
            setResult(selected.id, output)

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)
        setEdgeToEdgePadding(findViewById(R.id.content_root))

        // set up dialog views
        consentSpinner = findViewById(R.id.consentSpinner)!!
        regionHeader = findViewById(R.id.consentRegionHeader)!!
        confirmButton = findViewById(R.id.consentConfirmButton)!!
        consentWebView = findViewById(R.id.consentWebview)!!

        if (intent.hasExtra("meeting_id")) {
            // Throws if the extra is present but null.
            meetingId = intent.getStringExtra("meeting_id")!!
        } else {
            // programming error, we need a meetingId!
            LogInstrumentation.e(logTag, "programmer error, missing meeting Id")
        }

        // add a default choice to regions
        regions = ArrayList()
        // The placeholder has id 0 and must stay at index 0 for the check in onConfirmClick.
        regions.add(TelehealthRegion(0, getString(R.string.telehealth_consent_select_location)))

        // if the status has not been set, call network to read it
        if (consentStatus == null) {
            // A fresh instance has no status yet, so the consent request is made at creation.
            HepApplication.networkManager.getConsent(meetingId, ActivityResponseCallback(this, 1))
        }
    }

    override fun onResume()
    {
        super.onResume()
        handleBackgroundNotification()
    }
}
