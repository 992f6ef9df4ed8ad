/*
 * Hosts the Capacitor bridge, registers the clipboard plugin and sends the system back action into
 * WebView history before the app is allowed to close.
 */
package de.fensavio.homekeeper;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which sets up the bridge.
        registerPlugin(ImageClipboardPlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Versuche zuerst, in der WebView zurückzugehen
                if (MainActivity.this.bridge != null && MainActivity.this.bridge.getWebView().canGoBack()) {
                    MainActivity.this.bridge.getWebView().goBack();
                } else {
                    // WebView kann nicht zurück => App schließen lassen
                    setEnabled(false);
                    // With this callback disabled, the press sent again here reaches the default
                    // back handling instead of this callback.
                    MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }
}
