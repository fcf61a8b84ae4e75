/*
 * Exercises push handling in Robolectric: the RuStore token and status plugin calls, the messaging
 * service turning a message into a notification, and token registration against a local
 * KdBackendStub after login. installStoreApp registers the store app package with the shadow
 * package manager, which switches token retrieval from failing to succeeding. The tests share the
 * application and KdPrefs, so each test sets the registration state it depends on.
 */
package ru.calbelix.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbelix.kd.AppHarness.data;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import backend.KdBackendStub;
import ru.calbelix.kd.plugin.KdPrefs;
import ru.calbelix.kd.plugin.KdRuStoreMessagingService;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

/** Push token, availability, init status, incoming push, registration after login. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both PackageInfo and its ApplicationInfo carry the package name so that the shadow package
     * manager can install it.
     */
    private void installStoreApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "ru.vk.store";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "ru.vk.store";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void pushTokenAvailabilityAndInitStatusFollowTheStoreApp() throws Exception {
        AppHarness harness = AppHarness.start();
        // This call runs before the store app is installed, so the token request must be rejected
        // with a message starting rustore_token_failed.
        JSONObject missing = harness.call("RuStorePush", "getRuStorePushToken", data());
        assertFalse(missing.getBoolean("success"));
        assertTrue(missing.getJSONObject("data").getString("message").startsWith("rustore_token_failed"));

        // Installing partway through shows that the same harness picks up package state on later
        // calls.
        installStoreApp();
        JSONObject token = harness.call("RuStorePush", "getRuStorePushToken", data()).getJSONObject("data");
        assertEquals("rustore", token.getString("channel"));
        assertFalse(token.getString("token").isEmpty());

        assertTrue(harness.call("RuStorePush", "checkRuStorePushAvailability", data())
                .getJSONObject("data").getBoolean("available"));
        JSONObject status = harness.call("RuStorePush", "getRuStoreInitStatus", data()).getJSONObject("data");
        assertTrue(status.getBoolean("initialized"));
        // On success the status must carry lastError as an empty string alongside initialized and
        // ok.
        assertEquals("", status.getString("lastError"));
        assertTrue(status.getBoolean("ok"));
    }

    @Test
    public void incomingPushShowsNotificationOnPushChannel() {
        // The message carries only a data map, so the notification's title and body must come from
        // that map.
        Robolectric.setupService(KdRuStoreMessagingService.class)
                .onMessageReceived(new RemoteMessage(null, Map.of("title", "Кэф 1.4", "body", "Центр вырос")));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("kd_rustore_push", shown.get(0).getChannelId());
        assertEquals("Кэф 1.4", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Центр вырос", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void saveAuthRegistersPushTokenWithBackend() throws Exception {
        // scheduled is a static flag, reached by reflection and reset to false, so that
        // registration scheduled earlier in the same run cannot suppress it here.
        Field scheduled = KdRuStoreRegistrar.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        scheduled.set(null, false);
        installStoreApp();
        try (KdBackendStub backend = new KdBackendStub("sess-1")) {
            AppHarness harness = AppHarness.start();
            assertTrue(harness.call("KdNative", "saveAuth", data("session", "sess-1",
                    "server", backend.url() + "/", "city", "msk", "tariff", "express")).getBoolean("success"));
            // Three requests are expected: an init status, the device token, then a registered
            // status; waitFor pumps the main looper until all three arrive.
            AppHarness.waitFor(() -> backend.requests.size() >= 3);
            List<JSONObject> status = backend.posted("/api/push/client-status");
            // status holds only the client-status posts, in order, so indexes 0 and 1 are the
            // first and second stage reports.
            assertEquals("native_init_ok", status.get(0).getString("stage"));
            assertEquals("rustore", backend.posted("/api/push/device-token").get(0).getString("channel"));
            assertEquals("native_registered", status.get(1).getString("stage"));
            // The third request overall must carry the session that saveAuth stored.
            assertEquals("sess-1", backend.requests.get(2).session);
        }
    }

    @Test
    public void registrationRules() throws Exception {
        installStoreApp();
        try (KdBackendStub backend = new KdBackendStub("sess-1")) {
            // With an empty session, runRegister must post nothing at all.
            KdPrefs.INSTANCE.save(app, "", backend.url(), "msk", "express");
            KdRuStoreRegistrar.runRegister(app);
            assertTrue("nothing is posted without a session", backend.requests.isEmpty());

            // The backend accepts only sess-1, so expired is refused and the failure stage reports
            // the 401 status as its detail.
            KdPrefs.INSTANCE.save(app, "expired", backend.url(), "msk", "express");
            KdRuStoreRegistrar.postDeviceToken(app, "tok");
            JSONObject status = backend.posted("/api/push/client-status").get(0);
            assertEquals("native_register_failed", status.getString("stage"));
            assertEquals("401", status.getString("detail"));
        }
        KdPrefs p = KdPrefs.INSTANCE;
        // normalizeServer maps a blank value to the default server, trims trailing slashes, and
        // maps the old server address, path included, to the default.
        assertEquals("https://www.prod-server.example", p.normalizeServer("  "));
        assertEquals("https://kd.example", p.normalizeServer("https://kd.example//"));
        assertEquals("https://www.prod-server.example", p.normalizeServer("https://OLD-SERVER.example/app"));
    }
}
