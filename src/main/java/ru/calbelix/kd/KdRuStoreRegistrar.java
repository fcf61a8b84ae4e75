/*
 * Reports the device's RuStore push token to the backend from outside the WebView, and posts a
 * status stage at each step so the server can see how far registration got. The first
 * scheduleAfterLogin call per process starts runRegister on a worker thread. runRegister makes
 * sure the client is initialised, reports the init status, then asks for the token asynchronously
 * and hands it to postDeviceToken. Both POST helpers read the session token and server base URL
 * from KdPrefs and do nothing without a session.
 */
package ru.calbelix.kd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ru.calbelix.kd.plugin.KdPrefs;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.pushclient.RuStorePushClient;

/**
 * Фоновая регистрация RuStore токена в KD-бэкенде.
 * Никакого JS/WebView — чистый Java, не зависит от состояния Activity.
 */
public class KdRuStoreRegistrar {

    private static final String TAG = "KdRuStoreReg";
    /**
     * Guarded by the class lock through scheduleAfterLogin and never reset, so later calls in the
     * same process do nothing even if registration failed.
     */
    private static boolean scheduled = false;

    /** Registers the push token once per process, on the app context, after the main thread is free. */
    public static synchronized void scheduleAfterLogin(Context c) {
        if (c == null || scheduled) return;
        scheduled = true;
        // The runnable runs on the main looper and then moves the actual work to a new thread.
        new Handler(Looper.getMainLooper()).post(new RegistrationRunnable(c.getApplicationContext()));
    }

    static void runRegister(Context ctx) {
        if (ctx == null) return;
        try {
            KdApplication.ensureRuStoreInit(ctx);
            boolean initOk = RuStorePushClient.INSTANCE.isInitialized();
            String err = KdApplication.getLastInitError();
            // The init status is posted before the token is requested, with the stored init error
            // text or an empty string as detail.
            postClientStatus(ctx, initOk ? "native_init_ok" : "native_not_initialized", err != null ? err : "", initOk);
            if (!initOk) return;

            // The token arrives through the listeners, so this method returns before the device
            // token is posted.
            RuStorePushClient.INSTANCE
                .getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override public void onSuccess(String tokenStr) {
                        postDeviceToken(ctx, tokenStr);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Throwable throwable) {
                        postClientStatus(ctx, "native_token_failed", throwable != null ? throwable.toString() : "unknown", false);
                    }
                });
        } catch (Throwable t) {
            Log.e(TAG, "native_register_crash", t);
            postClientStatus(ctx, "native_register_crash", t.toString(), false);
        }
    }

    static void postClientStatus(Context ctx, String stage, String detail, boolean nativeAvailable) {
        HttpURLConnection conn = null;
        try {
            KdPrefs prefs = KdPrefs.INSTANCE;
            String sess = prefs.session(ctx);
            String srv = prefs.server(ctx);
            // Without a session token there is no X-Session-Token header to send, so the report is
            // dropped without logging.
            if (sess == null || sess.length() == 0) return;
            // A null server yields a bare path; new URL then throws MalformedURLException, which
            // the catch below only logs.
            String url = (srv != null ? srv : "") + "/api/push/client-status";
            JSONObject body = new JSONObject();
            body.put("stage", stage);
            body.put("detail", detail != null ? detail : "");
            body.put("has_plugin", true);
            body.put("available", nativeAvailable);
            String payload = body.toString();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Session-Token", sess);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            OutputStream os = conn.getOutputStream();
            os.write(payload.getBytes("UTF-8"));
            os.close();
            // Reading the response code sends the request and waits for the reply; the code itself
            // is ignored, so a failed status post is not retried.
            conn.getResponseCode();
        } catch (Throwable t) {
            Log.w(TAG, "postClientStatus failed", t);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static void postDeviceToken(Context ctx, String tokenStr) {
        // A null or empty token is dropped without any status report.
        if (tokenStr == null || tokenStr.length() == 0) return;
        HttpURLConnection conn = null;
        try {
            KdPrefs prefs = KdPrefs.INSTANCE;
            String sess = prefs.session(ctx);
            String srv = prefs.server(ctx);
            if (sess == null || sess.length() == 0) return;
            String url = (srv != null ? srv : "") + "/api/push/device-token";
            JSONObject body = new JSONObject();
            body.put("channel", "rustore");
            body.put("token", tokenStr);
            String payload = body.toString();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Session-Token", sess);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            OutputStream os = conn.getOutputStream();
            os.write(payload.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            // Any 2xx, e.g. 200 or 204, reports native_registered; a 401 would report
            // native_register_failed with detail "401".
            if (code >= 200 && code < 300) {
                postClientStatus(ctx, "native_registered", "ok", true);
            } else {
                postClientStatus(ctx, "native_register_failed", String.valueOf(code), false);
            }
        } catch (Throwable t) {
            // Network or JSON failures are reported as a status stage; if that post also fails it
            // is only logged, so there is no loop.
            postClientStatus(ctx, "native_token_post_error", t.toString(), false);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
