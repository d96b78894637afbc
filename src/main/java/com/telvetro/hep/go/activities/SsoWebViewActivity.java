/*
 * Shows a single sign-on login page in a WebView and returns the login token to the caller as an
 * activity result. onCreate clears all cookies, enables JavaScript and DOM storage, and loads the
 * path from the webview_path intent extra under an indeterminate spinner; it finishes at once if
 * the extra is missing. handleLoginRedirect is the static check for a redirect URL. A URL
 * containing sso_uuid ends the activity with RESULT_OK and the token; any other is only logged,
 * and the method returns false.
 */
package com.telvetro.hep.go.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.telvetro.core.views.ProgressSpinner;
import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.webView.WebViewInstrumentationCallbacks;

/**
 * Activity used to display SSO webpage and tracking success/failure of login
 */
@Instrumented
public class SsoWebViewActivity extends HepGoActivity {

    public static final String TAG = com.google.android.gms.dynamite.g.i0("SsoWebViewActivity");

    public WebView webView;
    public Toolbar toolbar;
    public View shadowView;
    public ProgressSpinner loadingProgress;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_webview);
        setEdgeToEdgePadding(findViewById(R.id.content_root));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle( "" );
        // The navigation button finishes without setting a result, so the caller gets the default
        // canceled result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SsoWebViewActivity.this.finish();
            }
        });

        shadowView = findViewById( R.id.sso_webview_actionbar_shadow );
        shadowView.setVisibility( View.VISIBLE );

        webView = (WebView) findViewById(R.id.sso_webview_container);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        LogInstrumentation.d(TAG, "enabling DOM Storage for SSO webview");

        loadingProgress = (ProgressSpinner) findViewById(R.id.sso_webview_loading_progress);

        // Clear the saved cookies
        CookieManager.getInstance().removeAllCookies(null);
        // flush writes the cookie removal to storage, so the login page starts with no cookies
        // from an earlier session.
        CookieManager.getInstance().flush();

        webView.setWebViewClient( new MultiWebViewClient(this, 2) );
        final String pageToLoad = getIntent().getStringExtra("com.telvetro.hep.go.activities.SsoWebViewActivity.webview_path");
        if (pageToLoad != null) {
            LogInstrumentation.e(TAG, "Start loading SSO webview");

            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgress.setAlpha(1f);
            loadingProgress.startAnimation();
            loadingProgress.setIndeterminate( true );
            loadingProgress.setProgress(0);
            loadingProgress.setMax(100);
            WebViewInstrumentationCallbacks.loadUrlCalled(webView);
            webView.loadUrl(pageToLoad);
        }else {
            finish();
        }
    }
    public static boolean handleLoginRedirect(SsoWebViewActivity activity, String handledUrl ) {
        // handling sso webpage login redirect
        boolean isSuccessful = false;
        if(handledUrl.contains( "sso_uuid" ) ) {
            // The token is everything after the last '/'. A URL ending in /sso_uuid/ab12 gives
            // ab12, and one ending in /done?sso_uuid=ab12 gives done?sso_uuid=ab12, because
            // sso_uuid may match anywhere in the URL.
            String token = handledUrl.substring(handledUrl.lastIndexOf('/') + 1);
            LogInstrumentation.d(TAG, "Found login token");
            isSuccessful = true;
            // putExtra returns the launching intent itself, so the result carries the original
            // extras plus sso_login_success.
            activity.setResult( Activity.RESULT_OK,
                    activity.getIntent().putExtra( "sso_login_success", token ));
            activity.finish();
        }else{
            LogInstrumentation.d(TAG, "NO TOKEN FOUND: following redirecting to:" + handledUrl);
        }
        return isSuccessful;
    }


    public void onRefreshClick( View view ) {
        // reload the current WebView URL
        webView.reload();
    }

    @Override
    public final void onDestroy() {
        // The null check and the reset make a repeated call harmless, and the WebView is destroyed
        // before super.onDestroy runs.
        if(webView!=null){
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
