// Stand-in for Capacitor's Bridge: it only holds the WebView.
package com.getcapacitor;

import android.webkit.WebView;

/** Capacitor Bridge 的替身：持有 WebView。 */
public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
