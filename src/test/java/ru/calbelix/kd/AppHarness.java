/*
 * Plays the web side of the Capacitor bridge in Robolectric tests by replacing the MessageHandler,
 * so every plugin answer lands in a queue rather than the web view. start builds MainActivity
 * through its full setup. send wraps the arguments in a PluginCall with a fresh callback id. next
 * and call pump the main looper until an answer is queued. Answers are read in the order plugins
 * send them, so a test that sends several calls must read them in that order.
 */
package ru.calbelix.kd;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as the launcher does and calls its plugins through the Capacitor
 * bridge as the web layer does, keeping what each call resolves or rejects.
 */
public class AppHarness extends MessageHandler {
    public final MainActivity activity;
    public final Bridge bridge;
    /**
     * Unbounded and thread safe, because plugins may answer from worker threads while the test
     * thread polls.
     */
    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    /**
     * Only incremented, so each call gets a distinct callback id: cb1, cb2 and so on.
     */
    private int ids;

    private AppHarness(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
        this.bridge = activity.getBridge();
    }

    public static AppHarness start() {
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** {"success": bool, "data": what was resolved, or {"message": ...} when rejected}. */
    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        try {
            // An error wins over a result, and with neither an empty PluginResult is recorded, so
            // every response yields exactly one queued answer.
            PluginResult r = error != null ? error : ok != null ? ok : new PluginResult();
            answers.add(new JSONObject().put("success", error == null).put("data", new JSONObject(r.toString())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Kept-alive calls, such as listeners added with addListener, stay unreleased, so later
        // events reach the same call and are queued too.
        if (!call.isKeptAlive()) call.release(bridge);
    }

    public static JSObject data(Object... keysAndValues) {
        JSObject o = new JSObject();
        // Arguments must come in key, value pairs, and every key must be a String or the cast
        // throws.
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    public void send(String plugin, String method, JSObject data) {
        bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, "cb" + (++ids), method, data));
    }

    public JSONObject call(String plugin, String method, JSObject data) {
        send(plugin, method, data);
        return next();
    }

    /** The next answer; the main looper runs meanwhile, as plugins and helpers post to it. */
    public JSONObject next() {
        JSONObject[] got = new JSONObject[1];
        // The one-element array lets the lambda hand the polled answer back out.
        waitFor(() -> (got[0] = answers.poll()) != null);
        return got[0];
    }

    public static void waitFor(BooleanSupplier condition) {
        // Allows up to 15 seconds of wall time before the test fails.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling the main looper on every turn runs posted work, such as plugin callbacks and
            // overlay updates, so the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
