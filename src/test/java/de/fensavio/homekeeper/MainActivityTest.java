/*
 * Robolectric tests that launch MainActivity from its launcher intent and check three things: the
 * ImageClipboard plugin is registered in the Capacitor bridge, back walks WebView history before
 * finishing, and the plugin's readImage call answers the page. The readImage helper fakes the
 * clipboard and a content provider. It then posts a plugin call to the androidBridge JavaScript
 * interface as the page would, waits for the bridge thread and the main looper, and parses the
 * JSON the bridge sent back through evaluated JavaScript.
 */
package de.fensavio.homekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its authority is the one the fake provider in readImage is registered under, so the plugin's
     * resolver lookups for this URI reach that provider.
     */
    private static final Uri IMAGE = Uri.parse("content://images/1");
    private static final ClipData IMAGE_CLIP = new ClipData("shot", new String[] {"image/png"}, new ClipData.Item(IMAGE));

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets a current WebView package with a version name on ShadowWebView before the activity and
     * its bridge are built.
     */
    private MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest launcher entry no longer resolves to MainActivity, so each
        // test goes through the same entry point a user launch does.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startRegistersThePluginInTheBridge() {
        assertTrue(start().getBridge().getPlugin("ImageClipboard").getInstance() instanceof ImageClipboardPlugin);
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        // Two history entries make the WebView able to go back, so one back press should call
        // goBack once and leave the activity running.
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        webView.pushEntryToHistory("https://localhost/");
        webView.pushEntryToHistory("https://localhost/list");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity has no history, so the same back press has to finish it.
        activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A null clip leaves the clipboard unset. The type is what the fake provider reports for any
     * URI, and the image stream is what the resolver hands out for IMAGE.
     */
    private JSONObject readImage(ClipData clip, String type, InputStream image) throws Exception {
        MainActivity activity = start();
        if (clip != null) {
            app.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        }
        ShadowContentResolver.registerProviderInternal(IMAGE.getAuthority(), new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return type; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(app.getContentResolver()).registerInputStream(IMAGE, image);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"ImageClipboard\",\"methodName\":\"readImage\",\"options\":{}}");
        // The latch runnable is queued on the bridge's executor behind the plugin call, so once it
        // runs the call has been handled.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await();
        // The result reaches the WebView as a JavaScript call queued on the main thread, which
        // only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // The callback script wraps the result JSON in parentheses, so the text between the first
        // '(' and the last ')' is the result object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void readImageAnswersADataUrlOfTheReportedTypeOrJpeg() throws Exception {
        // Bytes 1 to 5 encode in base64 as AQIDBAU=, and the provider's reported type becomes the
        // data URL prefix.
        JSONObject data = readImage(IMAGE_CLIP, "image/png", new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}))
            .getJSONObject("data");
        assertTrue(data.getBoolean("found"));
        assertEquals("data:image/png;base64,AQIDBAU=", data.getString("dataUrl"));
        assertEquals("image/png", data.getString("mimeType"));

        // With no type from the provider the plugin falls back to image/jpeg, and bytes 1, 2, 3
        // encode as AQID.
        data = readImage(IMAGE_CLIP, null, new ByteArrayInputStream(new byte[] {1, 2, 3})).getJSONObject("data");
        assertEquals("data:image/jpeg;base64,AQID", data.getString("dataUrl"));
        assertEquals("image/jpeg", data.getString("mimeType"));
    }

    @Test
    public void readImageFindsNothingOnAnEmptyClipboardOrAText() throws Exception {
        for (ClipData clip : new ClipData[] {null, ClipData.newPlainText("note", "milk")}) {
            // Neither case has an image URI on the clipboard, so no stream is needed and the call
            // still succeeds with found false.
            JSONObject answer = readImage(clip, null, null);
            assertTrue(answer.getBoolean("success"));
            assertFalse(answer.getJSONObject("data").getBoolean("found"));
        }
    }

    @Test
    public void readImageRejectsWhenTheImageCannotBeRead() throws Exception {
        // A stream that fails on its first read makes the call reject, with the IOException
        // message appended to a fixed prefix.
        JSONObject answer = readImage(IMAGE_CLIP, null, new InputStream() {
            public int read() throws IOException {
                throw new IOException("stream closed");
            }
        });
        assertFalse(answer.getBoolean("success"));
        assertEquals("Could not read clipboard image: stream closed", answer.getJSONObject("error").getString("message"));
    }
}
