/*
 * Single WebViewClient whose behavior is picked by kind, with the stored activity cast to a
 * concrete type per kind, so pairing a kind with the wrong activity throws ClassCastException at
 * the first callback that casts. Kind 2 serves SsoWebViewActivity: redirects go to its
 * handleLoginRedirect, SSL errors take the default path, and page completion fills and hides its
 * progress bar. Kind 1 serves SimpleWebviewActivity: it watches for one fixed URL to hand off to
 * HomeActivity and injects a bundled script after each page load. Kind 0 and any other value only
 * act in onPageFinished, posting a runnable to SettingActivity or TermsActivity respectively.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.net.http.SslError
import android.util.Base64
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.IOException

class MultiWebViewClient : WebViewClient {
    val kind: Int
    val activity: HepGoActivity

    constructor(activity: HepGoActivity, kind: Int) {
        this.kind = kind
        this.activity = activity
    }

    /**
     * This String overload handles kinds 2 and 1; only kind 2 is also handled in the request-based
     * overload below.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        when (kind) {
            2 -> return SsoWebViewActivity.handleLoginRedirect(activity as SsoWebViewActivity, url)
            1 -> {
                // On reaching the fixed URL the activity passes its html and title as the username
                // and password extras to HomeActivity and finishes itself; returning true stops
                // the WebView from loading that URL, while false lets any other URL load normally.
                if ("https://www.exercise-portal.example/" == url) {
                    val pe = activity as SimpleWebviewActivity
                    LogInstrumentation.d(pe.logTag, "closing webview and sending creds")
                    val homeIntent = Intent(pe, HomeActivity::class.java)
                    homeIntent.putExtra(ProfileActivity.EXTRA_USERNAME, pe.html)
                    homeIntent.putExtra(ProfileActivity.EXTRA_PASSWORD, pe.title)
                    pe.startActivity(homeIntent)
                    pe.finish()
                    return true
                }
                return false
            }
            else -> return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Kind 2 gets the same redirect handling as in the String overload, with the Uri converted to
     * a string; other kinds use the platform default.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        when (kind) {
            2 -> {
                val url = request.url
                return SsoWebViewActivity.handleLoginRedirect(activity as SsoWebViewActivity, url.toString())
            }
            else -> return super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        when (kind) {
            2 -> ignoreSslError(view, handler, error)
            else -> super.onReceivedSslError(view, handler, error)
        }
    }

    private fun ignoreSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        super.onReceivedSslError(view, handler, error)
    }
    override fun onPageFinished(view: WebView, url: String) {
        when (kind) {
            2 -> {
                super.onPageFinished(view, url)
                val activity = activity as SsoWebViewActivity
                LogInstrumentation.e(SsoWebViewActivity.TAG, "DONE loading SSO webview")
                // Setting progress to max before stopping the animation leaves the bar full, then
                // GONE removes it from layout.
                activity.loadingProgress.progress = activity.loadingProgress.max
                activity.loadingProgress.stopAnimation()
                activity.loadingProgress.visibility = View.GONE
            }
            1 -> {
                super.onPageFinished(view, url)
                val da = activity as SimpleWebviewActivity
                try {
                    // The whole asset is read into a buffer sized by available(), then Base64
                    // encoded with NO_WRAP so the script has no line breaks and fits inside the
                    // single-quoted JavaScript literal; window.atob decodes it in the page, and
                    // the result becomes an inline script appended to head. For example, a 3-byte
                    // file becomes a 4-character literal.
                    val ins = da.assets.open("script.js")
                    val buffer = ByteArray(ins.available())
                    ins.read(buffer)
                    ins.close()
                    var js = "(function() {"
                    js += "var parent = document.getElementsByTagName('head').item(0);"
                    js += "var script = document.createElement('script');"
                    js += "script.type = 'text/javascript';"
                    js += "script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');"
                    js += "parent.appendChild(script)"
                    js += "})()"
                    da.webView.evaluateJavascript(js, null)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Kind 0 does not call super and only posts SettingLoadingRunnable with kind 5 to the
            // UI thread.
            0 -> {
                val activity = activity as SettingActivity
                activity.runOnUiThread(SettingLoadingRunnable(activity, 5))
            }
            else -> {
                // Any kind other than 0, 1 and 2 is treated as the terms screen: it posts
                // TermsActionRunnable with kind 0, then stops the spinner and hides the loading
                // overlay.
                super.onPageFinished(view, url)
                val activity = activity as TermsActivity
                activity.runOnUiThread(TermsActionRunnable(activity, 0))
                activity.loadingSpinner.stopAnimation()
                activity.loadingOverlay.visibility = View.GONE
            }
        }
    }
}
