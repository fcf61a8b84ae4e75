/*
 * Hosts the Capacitor WebView and exposes the three native plugins to it; they are registered
 * before super.onCreate so the bridge created there includes them.
 */
package ru.calbelix.kd;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ru.calbelix.kd.plugin.KdGeoPlugin;
import ru.calbelix.kd.plugin.KdNativePlugin;
import ru.calbelix.kd.plugin.RuStorePushPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RuStorePushPlugin.class);
        registerPlugin(KdGeoPlugin.class);
        registerPlugin(KdNativePlugin.class);

        super.onCreate(savedInstanceState);
    }
}
