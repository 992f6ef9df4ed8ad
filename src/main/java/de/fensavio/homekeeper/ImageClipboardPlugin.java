/*
 * Reads an image from the Android primary clipboard and hands it to the web layer as a base64 data
 * URL through the Capacitor plugin "ImageClipboard". Each missing piece (no clip, no image type,
 * no URI, no stream) resolves with found set to false instead of rejecting. An exception thrown
 * while opening or reading the stream rejects the call.
 */
package de.fensavio.homekeeper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@CapacitorPlugin(name = "ImageClipboard")
public class ImageClipboardPlugin extends Plugin {

    @PluginMethod
    public void readImage(PluginCall call) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            call.resolve(new JSObject().put("found", false));
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();
        ClipDescription desc = clip.getDescription();

        // The description is checked for any image MIME type, but only the first item is read even
        // when the clip holds several.
        if (clip.getItemCount() == 0 || desc == null || !desc.hasMimeType("image/*")) {
            call.resolve(new JSObject().put("found", false));
            return;
        }

        Uri uri = clip.getItemAt(0).getUri();
        if (uri == null) {
            call.resolve(new JSObject().put("found", false));
            return;
        }

        // Looked up before the stream is opened; it can be null and is given a default only after
        // reading.
        String mimeType = getContext().getContentResolver().getType(uri);

        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                call.resolve(new JSObject().put("found", false));
                return;
            }

            // The whole image is buffered in memory in 8 KB chunks before encoding, so memory use
            // grows with the image size.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int len;
            while ((len = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, len);
            }

            // NO_WRAP leaves out line breaks, so the base64 text can go straight into the data
            // URL.
            String base64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
            if (mimeType == null) {
                // Example: a URI with no known type yields a value starting with
                // "data:image/jpeg;base64,".
                mimeType = "image/jpeg";
            }

            JSObject ret = new JSObject();
            ret.put("found", true);
            ret.put("dataUrl", "data:" + mimeType + ";base64," + base64);
            ret.put("mimeType", mimeType);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not read clipboard image: " + e.getMessage());
        }
    }
}
