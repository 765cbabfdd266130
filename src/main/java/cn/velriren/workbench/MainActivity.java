/*
 * Hosts a Capacitor WebView and gives its page a way to save text files. On create and again on
 * start, it pads the WebView by the system-bar insets and registers a bridge object under
 * "WBAndroid". Both steps return quietly if the bridge or WebView is null, and they swallow any
 * error. The bridge's saveFile cleans the name and encodes the text as UTF-8, then writes it on
 * the UI thread. On Android 10 and later it writes through MediaStore Downloads, and before that
 * into the app's own external Downloads folder, and it reports the result in a toast.
 */
package cn.velriren.workbench;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 工作台 App 主 Activity（Capacitor 容器）。
 *
 * - 继承 BridgeActivity，由 Capacitor 的 WebView 加载页面
 * - applyInsets() 按系统栏尺寸给 WebView 加内边距，让内容避开系统栏
 * - injectBridge() 注入 WBAndroid 桥接对象，供 Web 层保存文件
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyInsets();
        injectBridge();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both are run again here because getBridge() or its WebView may have been null during
        // onCreate, in which case they returned early.
        applyInsets();
        injectBridge();
    }

    private void applyInsets() {
        try {
            if (this.getBridge() == null) return;
            WebView wv = this.getBridge().getWebView();
            if (wv == null) return;
            // Setting the listener replaces any earlier one, so calling applyInsets twice does not
            // stack padding; the insets are returned unconsumed for child views.
            ViewCompat.setOnApplyWindowInsetsListener(wv, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return windowInsets;
            });
            // Requests a fresh inset pass so the padding applies now, not only on the next layout
            // change.
            ViewCompat.requestApplyInsets(wv);
        } catch (Throwable ignored) {}
    }

    /**
     * 把 Java 端桥接对象注入到 WebView，namespace 为 WBAndroid。
     * Web 层通过 window.WBAndroid.saveFile(filename, text, mime) 写文件到「下载」目录。
     */
    private void injectBridge() {
        try {
            if (this.getBridge() == null) return;
            WebView wv = this.getBridge().getWebView();
            if (wv == null) return;
            // Calls from JavaScript arrive on a WebView background thread, not the UI thread,
            // which is why saveFile posts its work with runOnUiThread.
            wv.addJavascriptInterface(new WbBridge(), "WBAndroid");
        } catch (Throwable ignored) {}
    }

    /** 简单 sanitize 文件名：去掉路径分隔符、换行等非法字符 */
    private static String sanitize(String n) {
        // A null or blank name becomes "workbench-<millis>.json".
        if (n == null || n.trim().length() == 0) return "workbench-" + System.currentTimeMillis() + ".json";
        // Each listed character becomes an underscore, e.g. "a/b:c.txt" gives "a_b_c.txt".
        return n.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
    }

    public class WbBridge {
        /**
         * 把文本内容保存到「下载」目录。
         * @param filename  建议文件名
         * @param content   文件正文（UTF-8 文本）
         * @param mime      MIME 类型，如 application/json
         */
        @JavascriptInterface
        public void saveFile(String filename, String content, String mime) {
            // Inputs are prepared before posting so the Runnable captures only final values: null
            // content saves an empty file and a null or empty MIME falls back to JSON.
            final String fn = sanitize(filename);
            final byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
            final String mt = (mime == null || mime.length() == 0) ? "application/json" : mime;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        String savedWhere;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
                            cv.put(MediaStore.Downloads.MIME_TYPE, mt);
                            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            Uri uri = MainActivity.this.getContentResolver().insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                            if (uri == null) throw new Exception("无法在「下载」目录创建文件");
                            try (OutputStream os = MainActivity.this.getContentResolver().openOutputStream(uri)) {
                                if (os == null) throw new Exception("无法写入「下载」目录");
                                os.write(bytes); os.flush();
                            } catch (Throwable e) {
                                // A failed write leaves no half-created entry in Downloads.
                                MainActivity.this.getContentResolver().delete(uri, null, null);
                                // Rethrowing hands the error to the outer catch so the failure
                                // toast still appears.
                                throw e;
                            }
                            savedWhere = "「下载」目录";
                        } else {
                            // This folder is app-specific external storage, and FileOutputStream
                            // overwrites any existing file with the same name.
                            File dir = MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            if (dir == null) throw new Exception("外部存储不可用");
                            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建目录");
                            File f = new File(dir, fn);
                            try (FileOutputStream fos = new FileOutputStream(f)) {
                                fos.write(bytes); fos.flush();
                            }
                            savedWhere = f.getAbsolutePath();
                        }
                        // The message names the shared Downloads folder on API 29 and above, or
                        // gives the full file path otherwise.
                        Toast.makeText(MainActivity.this, "已保存到" + savedWhere, Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        // The page gets no result back: saveFile is void and returns before the
                        // write runs, so this toast is the only sign of failure.
                        Toast.makeText(MainActivity.this, "保存失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
