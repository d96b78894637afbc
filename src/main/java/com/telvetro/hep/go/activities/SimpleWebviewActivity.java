/*
 * Full-screen web page with a close icon in the toolbar. onCreate loads a fixed page with
 * JavaScript on, registers a WebViewJsBridge under the name Android so the page can hand back its
 * html and title, and attaches a MultiWebViewClient in mode 1. Both the close icon and the back
 * button leave by starting HomeActivity and finishing this screen.
 */
package com.telvetro.hep.go.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.webView.WebViewInstrumentationCallbacks;

@Instrumented
public class SimpleWebviewActivity extends HepGoActivity {

    public WebView webView;
    public Toolbar toolbar;
    public String title;
    public String html;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);
        setEdgeToEdgePadding(findViewById(R.id.content_root));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // hides the title
        toolbar.findViewById( R.id.title ).setVisibility( View.GONE );
        toolbar.setNavigationIcon( R.drawable.ic_clear );
        toolbar.setNavigationContentDescription( R.string.ada_close );
        setSupportActionBar(toolbar);
        webView = (WebView) findViewById(R.id.simple_webview);
        WebViewInstrumentationCallbacks.loadUrlCalled(webView);
        webView.loadUrl("https://www.portal.example/verify_account");
        WebSettings settings=webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Script in the page calls Android.processHtml(html, title) to fill this activity's html
        // and title fields.
        webView.addJavascriptInterface(new WebViewJsBridge( this ), "Android");
        webView.setWebViewClient(new MultiWebViewClient(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem pMenuItem) {
        // Because the toolbar is the support action bar, its navigation icon arrives as
        // android.R.id.home.
        if (pMenuItem.getItemId() == android.R.id.home) {
            // hide the soft keyboard before going back
            View view = this.getCurrentFocus();
            // With nothing focused there is no window token to pass, so hiding the keyboard is
            // skipped.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            onBackPressed();
        }
        return super.onOptionsItemSelected(pMenuItem);
    }
    @Override
    public final void onBackPressed() {
        LogInstrumentation.d(tag , "back pressed in WebView, go home");
        // Back always goes to HomeActivity instead of the previous screen.
        startActivity( new Intent( this, HomeActivity.class ) );
        finish();
    }
}
