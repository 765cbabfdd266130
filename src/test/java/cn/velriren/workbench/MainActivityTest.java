package cn.velriren.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** MainActivity 的启动与系统栏内边距。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** 启动 MainActivity，返回页面所见的 WBAndroid 对象。 */
    private MainActivity.WbBridge launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        return (MainActivity.WbBridge) Shadows.shadowOf(webView).getJavascriptInterface("WBAndroid");
    }

    @Test
    public void launchInjectsBridgeAndPadsWebViewForSystemBars() {
        assertTrue(launch() instanceof MainActivity.WbBridge);
        WebView webView = activity.getBridge().getWebView();
        webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, webView.getPaddingTop());
        assertEquals(48, webView.getPaddingBottom());
    }
}
