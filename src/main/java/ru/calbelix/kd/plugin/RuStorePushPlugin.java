/*
 * Lets the web layer query the RuStore push client directly: fetch the current token, check push
 * availability, and read initialisation status along with the last init error kept by
 * KdApplication. Each method settles its PluginCall from an SDK listener, or in its catch when
 * starting the SDK call throws.
 */
package ru.calbelix.kd.plugin;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ru.calbelix.kd.KdApplication;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.pushclient.RuStorePushClient;

@CapacitorPlugin(name = "RuStorePush")
public class RuStorePushPlugin extends Plugin {

    private static final String TAG = "RuStorePush";

    @PluginMethod
    public void getRuStorePushToken(PluginCall call) {
        try {
            RuStorePushClient.INSTANCE
                .getToken()
                .addOnSuccessListener((String t) -> {
                    JSObject out = new JSObject();
                    // A null token resolves as an empty string rather than rejecting.
                    out.put("token", t != null ? t : "");
                    out.put("channel", "rustore");
                    call.resolve(out);
                })
                .addOnFailureListener((Throwable e) -> {
                    Log.e(TAG, "getToken failed", e);
                    call.reject("rustore_token_failed: " + e.getMessage());
                });
        } catch (Throwable e) {
            // Exceptions thrown while starting the request reject with rustore_unavailable,
            // distinguishing them from rustore_token_failed reported by the listener.
            call.reject("rustore_unavailable: " + e.getMessage());
        }
    }

    @PluginMethod
    public void checkRuStorePushAvailability(PluginCall call) {
        try {
            RuStorePushClient.INSTANCE
                .checkPushAvailability()
                .addOnSuccessListener((FeatureAvailabilityResult r) -> {
                    JSObject out = new JSObject();
                    // Success reports available true and passes the result object only as its
                    // string form.
                    out.put("available", true);
                    out.put("result", String.valueOf(r));
                    call.resolve(out);
                })
                .addOnFailureListener((Throwable e) -> {
                    // Failures resolve rather than reject, so JS callers always get an object and
                    // check available instead of catching.
                    JSObject out = new JSObject();
                    out.put("available", false);
                    out.put("error", e.getMessage());
                    call.resolve(out);
                });
        } catch (Throwable e) {
            JSObject out = new JSObject();
            out.put("available", false);
            out.put("error", e.getMessage());
            call.resolve(out);
        }
    }

    @PluginMethod
    public void getRuStoreInitStatus(PluginCall call) {
        try {
            boolean init = RuStorePushClient.INSTANCE.isInitialized();
            JSObject out = new JSObject();
            out.put("initialized", init);
            String last = KdApplication.getLastInitError();
            out.put("lastError", last != null ? last : "");
            // ok is false only when reading the status throws; initialized and lastError are then
            // filled from the exception.
            out.put("ok", true);
            call.resolve(out);
        } catch (Throwable e) {
            JSObject out = new JSObject();
            out.put("initialized", false);
            out.put("ok", false);
            out.put("lastError", e.toString());
            call.resolve(out);
        }
    }
}
