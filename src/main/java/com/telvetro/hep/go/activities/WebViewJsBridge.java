/*
 * Object that SimpleWebviewActivity gives its WebView under the name Android; the page's script
 * calls processHtml to store the page's html and title on that activity.
 */
package com.telvetro.hep.go.activities;

import android.webkit.JavascriptInterface;

public final class WebViewJsBridge {

    public final SimpleWebviewActivity webViewActivity;

    public WebViewJsBridge(SimpleWebviewActivity simpleWebViewActivity) {
        webViewActivity = simpleWebViewActivity;
    }

    @JavascriptInterface
    public void processHtml(String html, String title ) {
        webViewActivity.html = html;
        webViewActivity.title = title;
    }
}
