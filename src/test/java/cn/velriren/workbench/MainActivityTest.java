/*
 * Robolectric tests that launch MainActivity, take the object its WebView exposes to scripts as
 * WBAndroid, and check how it saves files and pads the view for system bars. Each test calls
 * launch first, because expectWrite and the assertions read the activity field that launch sets.
 * MediaStore writes are caught by registering an output stream on the shadow content resolver for
 * the uri the next insert will return. The pre-API-29 test instead reads the file back from the
 * app's external Downloads folder.
 */
package cn.velriren.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Insets;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MainActivity 的启动、系统栏内边距与 WBAndroid.saveFile 的各条路径。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** 启动 MainActivity，返回页面所见的 WBAndroid 对象。 */
    private MainActivity.WbBridge launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        // Robolectric's WebView shadow keeps each object passed to addJavascriptInterface under
        // its name, so this returns what the page sees as WBAndroid.
        return (MainActivity.WbBridge) Shadows.shadowOf(webView).getJavascriptInterface("WBAndroid");
    }

    /** 让下一次 MediaStore 插入返回的 uri 写入 os。 */
    private ShadowContentResolver expectWrite(OutputStream os) {
        ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
        // The next insert gets id 1, so its uri is the Downloads uri plus "/1", which is the uri
        // the stream is registered under below.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), os);
        return resolver;
    }

    @Test
    public void launchInjectsBridgeAndPadsWebViewForSystemBars() {
        assertTrue(launch() instanceof MainActivity.WbBridge);
        WebView webView = activity.getBridge().getWebView();
        // A top inset of 24 and a bottom inset of 48 are expected to become the WebView's top and
        // bottom padding.
        webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, webView.getPaddingTop());
        assertEquals(48, webView.getPaddingBottom());
    }

    @Test
    public void saveFileWritesCleanedNameIntoMediaStoreDownloads() {
        MainActivity.WbBridge bridge = launch();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = expectWrite(out);
        // The name "a/b:c.txt" is expected to come out as "a_b_c.txt", with both '/' and ':'
        // turned into '_'.
        bridge.saveFile("a/b:c.txt", "你好", "text/plain");

        ContentValues cv = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a_b_c.txt", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", cv.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertArrayEquals("你好".getBytes(StandardCharsets.UTF_8), out.toByteArray());
        assertEquals("已保存到「下载」目录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileNamesBlankFileAndWritesNullTextEmpty() {
        MainActivity.WbBridge bridge = launch();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = expectWrite(out);
        // A blank name, null text and null mime type should give a "workbench-<digits>.json" name,
        // "application/json", and zero written bytes.
        bridge.saveFile(" ", null, null);

        ContentValues cv = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(cv.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("workbench-\\d+\\.json"));
        assertEquals("application/json", cv.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(0, out.size());
    }

    @Test
    public void saveFileBelowApi29WritesAppDownloadsDir() throws IOException {
        MainActivity.WbBridge bridge = launch();
        // The activity is launched before SDK_INT is lowered, so only saveFile takes the older
        // path; the finally block puts 35 back so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge.saveFile("notes.txt", "内容", "text/plain");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        assertEquals("内容", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertEquals("已保存到" + f.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileReportsFailedWriteAndDropsEntry() {
        MainActivity.WbBridge bridge = launch();
        // A one-element array lets the anonymous stream record that it was closed.
        final boolean[] closed = {false};
        ShadowContentResolver resolver = expectWrite(new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("磁盘已满");
            }
            @Override public void close() {
                closed[0] = true;
            }
        });
        bridge.saveFile("x.json", "{}", null);
        assertEquals("保存失败：磁盘已满", ShadowToast.getTextOfLatestToast());
        // The stream must still be closed after the failed write, and the half-made row with id 1
        // removed.
        assertTrue(closed[0]);
        assertEquals("1", resolver.getDeletedUris().get(0).getLastPathSegment());
    }
}
