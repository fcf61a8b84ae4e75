/*
 * Initialises the RuStore push client in Application.onCreate, before any Activity starts, and
 * exposes the same idempotent init to other classes, keeping the last failure's text for status
 * reports.
 */
package ru.calbelix.kd;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import ru.rustore.sdk.pushclient.RuStorePushClient;

/**
 * Инициализация RuStore Push как можно раньше (ещё до старта Capacitor).
 */
public class KdApplication extends Application {
    private static final String TAG = "KdApplication";
    public static final String RUSTORE_PROJECT_ID = "YOUR_RUSTORE_PROJECT_ID";
    /**
     * Volatile because it is written during init and read from plugin calls and the registration
     * thread.
     */
    private static volatile String lastInitError = null;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureRuStoreInit(this);
    }

    public static void ensureRuStoreInit(Context c) {
        if (c == null) return;
        try {
            RuStorePushClient client = RuStorePushClient.INSTANCE;
            // Returns early once initialised, leaving lastInitError unchanged.
            if (client.isInitialized()) return;
            Application app = (Application) c.getApplicationContext();
            client.init(app, RUSTORE_PROJECT_ID);
            lastInitError = null;
            Log.i(TAG, "RuStore Push init OK");
        } catch (Throwable t) {
            lastInitError = t.toString();
            Log.e(TAG, "RuStore Push init failed", t);
        }
    }

    public static String getLastInitError() {
        return lastInitError;
    }
}
