/*
 * Shows the terms and privacy page in a JavaScript-enabled WebView and reports the user's choice
 * to the caller through the activity result. Accepting sends an accept-terms request, whose
 * response is handled by ActivityResponseCallback with id 7. Declining or pressing back signs out
 * and finishes with NO_RESULT, which onCreate also sets as the default. As a SecurityCallbacks
 * implementation, the activity finishes with RESULT_OK once the device-lock prompt is answered. A
 * trip to lock-screen settings is recorded in returningFromSettings, so the next onResume checks
 * whether the device is secure instead of reloading the page.
 */
package com.telvetro.hep.go.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.telvetro.core.etc.DeviceAuthPrompt
import com.telvetro.core.etc.SecurityCallbacks
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.R
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.webView.WebViewInstrumentationCallbacks

@Instrumented
class TermsActivity: HepGoActivity(), SecurityCallbacks {

    private lateinit var webViewTermsPrivacy: WebView
    private lateinit var toolbar: Toolbar
    lateinit var loadingSpinner: ProgressSpinner
    lateinit var loadingOverlay: RelativeLayout
    lateinit var buttonBar: View
    var deviceAuthChecker: DeviceAuthPrompt? = null

    private var returningFromSettings = false
    /**
     * Read from the "user_type" extra, defaulting to 1 when the extra is absent. This value is
     * what gets written to DEVICE_AUTH_ENABLED.
     */
    var userType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        val rootView = findViewById<View>(R.id.content_root)
        setEdgeToEdgePadding(rootView)

        toolbar = findViewById(R.id.toolbar)!!

        // add in title
        val titleView = toolbar.findViewById<TextView>(R.id.title)!!
        titleView.text = getText(R.string.label_terms)
        titleView.visibility = View.VISIBLE
        toolbar.title = ""
        // hide the logo image
        toolbar.findViewById<View>(R.id.logo)!!.visibility = View.GONE

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.elevation = 10.0f

        webViewTermsPrivacy = findViewById(R.id.terms_webview)!!
        webViewTermsPrivacy.settings.javaScriptEnabled = true
        val webClient = MultiWebViewClient(this, 3)
        webViewTermsPrivacy.webViewClient = webClient

        buttonBar = findViewById(R.id.button_bar)!!
        loadingSpinner = findViewById(R.id.terms_spinner)!!
        loadingOverlay = findViewById(R.id.loading_overlay)!!

        userType = intent.getIntExtra("user_type", 1)

        // by default report that the terms were not accepted
        setResult(NO_RESULT)
    }

    override fun onResume() {
        super.onResume()
        // The overlay and spinner are raised on every resume; the only place in this class that
        // lowers them is the insecure-device branch below.
        loadingOverlay.visibility = View.VISIBLE
        loadingSpinner.startAnimation()

        if (returningFromSettings) {
            LogInstrumentation.d(logTag, "user returning from settings ")
            returningFromSettings = false

            // deviceAuthChecker is dereferenced with !!, but openLockScreenSettings only sets the
            // flag, so the checker must be assigned before that settings trip.
            if (deviceAuthChecker!!.isDeviceSecure()) {
                PrefKey.DEVICE_AUTH_ENABLED.setInt(userType)
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                PatientAccountManager.resetDeviceAuthPrompts()
                // The terms page is still loaded, so the overlay shown above comes down again.
                loadingSpinner.stopAnimation()
                loadingOverlay.visibility = View.GONE
            }

        } else {
            WebViewInstrumentationCallbacks.loadUrlCalled(webViewTermsPrivacy)
            webViewTermsPrivacy.loadUrl("https://www.terms.example/patientTermsOfUsePrivacyPolicy")
        }
    }


    fun termsAccept(view: View?) {
        // The button bar is disabled before the request or sign-out starts.
        buttonBar.isEnabled = false
        HepApplication.networkManager.acceptTerms(ActivityResponseCallback(this, 7))
    }

    fun termsDecline(view: View?) {
        buttonBar.isEnabled = false
        setResult(NO_RESULT)

        HepApplication.networkManager.signOut()
        finish()
    }

    override fun onBackPressed() {
        // backing out declines the terms
        termsDecline(null)
    }

    /**
     * Only records the trip. The device check happens in onResume when the user comes back.
     */
    override fun openLockScreenSettings() {
        returningFromSettings = true
    }

    override fun enableDeviceAuth() {
        PrefKey.DEVICE_AUTH_ENABLED.setInt(userType)
        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(false)

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Stores only whether to prompt again, leaving DEVICE_AUTH_ENABLED unchanged, and still
     * finishes with RESULT_OK.
     */
    override fun setAuthEnabled(isEnabled: Boolean) {
        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(isEnabled)

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onAuthSucceeded() {
        // NA
        LogInstrumentation.e(logTag, "not used by this class")
    }

    override fun onAuthCancelled() {
        // NA
        LogInstrumentation.e(logTag, "not used by this class")
    }

    companion object {
        /**
         * Has the same value, 0, as Activity.RESULT_CANCELED.
         */
        const val NO_RESULT = 0
    }

}
