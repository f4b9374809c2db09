/*
 * Hosts the Capacitor web app, registers the native biometric plugin, and flags the window secure
 * to block screenshots and recents thumbnails.
 */
package com.zalrerel.sajilovault;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(NativeBiometricPlugin.class);
        super.onCreate(savedInstanceState);
        // Prevent screenshots and app recents thumbnail
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
    }
}
