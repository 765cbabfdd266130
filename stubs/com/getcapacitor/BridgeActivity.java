// Stand-in for Capacitor's BridgeActivity: Capacitor's Android runtime can't be built here.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Capacitor 容器 Activity 的替身：创建启用 JavaScript 的 WebView，放进 Bridge 并显示。 */
public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The page calls WBAndroid from script.
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(webView);
        setContentView(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
