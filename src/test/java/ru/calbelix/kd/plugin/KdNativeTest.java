/*
 * Drives KdNative through AppHarness as the web layer would, then checks the Android side effects
 * in Robolectric shadows. Covered are posted notifications and their channels, location and
 * activity posts to a local KdBackendStub, and the airplane mode setting with its broadcast. Also
 * covered are camera and gallery activity results and the audio and video recorders' one-at-a-time
 * and auto-stop rules. answerActivity pairs a plugin call with the activity it starts, feeds back
 * a result and returns the plugin's answer.
 */
package ru.calbelix.kd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbelix.kd.AppHarness.data;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import backend.KdBackendStub;
import ru.calbelix.kd.AppHarness;

/** KdNative's notifications, location, airplane mode and media, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class KdNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsGoToTheirChannels() {
        AppHarness harness = AppHarness.start();
        // Each notification call uses its own id, so the shadow NotificationManager can look each
        // one up by that id.
        harness.call("KdNative", "showCoeffNotification", data("id", 1, "title", "Кэф 1.6", "body", "Центр", "bigText", "Центр 1.6, север 1.2"));
        harness.call("KdNative", "showDmNotification", data("id", 2, "title", "Иван", "body", "Привет"));
        harness.call("KdNative", "showMessageNotification", data("id", 3, "title", "Чат", "body", "Ответ"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification coeff = shadowOf(nm).getNotification(1);
        assertEquals("kd_coeff", coeff.getChannelId());
        // bigText must reach the notification as big text, separate from the short body.
        assertEquals("Центр 1.6, север 1.2", coeff.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("kd_dm", shadowOf(nm).getNotification(2).getChannelId());
        Notification message = shadowOf(nm).getNotification(3);
        assertEquals("kd_message", message.getChannelId());
        // For the message channel the body must appear as the first message of a MessagingStyle.
        assertEquals("Ответ", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(message)
                .getMessages().get(0).getText().toString());
    }

    @Test
    public void locationAndActivityArePosted() throws Exception {
        // Permission and last known fix are set before the harness starts, so the plugin has both
        // from its first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9386);
        fix.setLongitude(30.3141);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        try (KdBackendStub backend = new KdBackendStub("sess-1")) {
            // The session KdBackendStub accepts is saved before start, so syncLocation has a
            // session and a server to post to.
            KdPrefs.INSTANCE.save(app, "sess-1", backend.url(), "spb", "express");
            AppHarness harness = AppHarness.start();
            assertTrue(harness.call("KdNative", "setLocationSharing", data("active", true)).getBoolean("success"));
            assertTrue(KdPrefs.INSTANCE.locationSharingActive(app));
            // The backend is read right after the answer, so the update post must be finished by
            // the time syncLocation resolves.
            harness.call("KdNative", "syncLocation", data());
            JSONObject update = backend.posted("/api/location/update").get(0);
            assertEquals(59.9386, update.getDouble("lat"), 1e-6);
            assertEquals(30.3141, update.getDouble("lon"), 1e-6);

            // openedAppToday starts false, and the app_open activity must both post to the backend
            // and set it.
            assertFalse(KdPrefs.INSTANCE.openedAppToday(app));
            harness.call("KdNative", "postActivity", data("type", "app_open"));
            assertEquals("app_open", backend.posted("/api/location/activity").get(0).getString("type"));
            assertTrue(KdPrefs.INSTANCE.openedAppToday(app));
        }
    }

    @Test
    public void airplaneModeToggles() throws Exception {
        AppHarness harness = AppHarness.start();
        // Airplane mode starts off, so one toggle must turn it on and report enabled true.
        assertFalse(harness.call("KdNative", "isAirplaneModeOn", data()).getJSONObject("data").getBoolean("enabled"));
        assertTrue(harness.call("KdNative", "toggleAirplaneMode", data()).getJSONObject("data").getBoolean("enabled"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        // Index 0 is the only broadcast so far: the toggle's ACTION_AIRPLANE_MODE_CHANGED with
        // state true.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("state", false));

        // When sending the broadcast throws SecurityException, toggle must still return true and
        // flip the setting back to 0.
        Context systemOnlyBroadcast = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                throw new SecurityException("protected broadcast");
            }
        };
        assertTrue(AirplaneModeHelper.INSTANCE.toggle(systemOnlyBroadcast));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
    }

    /**
     * Sends without waiting, because the plugin answers only after the started activity returns.
     * It then waits for the started-for-result intent, feeds back resultCode and result, and reads
     * the plugin's answer.
     */
    private JSONObject answerActivity(AppHarness harness, String method, int resultCode, Intent result) {
        harness.send("KdNative", method, data());
        ShadowActivity activity = shadowOf(harness.activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // waitFor idles the main looper until the plugin has started an activity for result.
        AppHarness.waitFor(() -> (started[0] = activity.getNextStartedActivityForResult()) != null);
        activity.receiveResult(started[0].intent, resultCode, result);
        return harness.next();
    }

    @Test
    public void photoAndGalleryResultsComeBack() throws Exception {
        AppHarness harness = AppHarness.start();
        // The data extra carries a 4×4 bitmap, which must come back saved as a non-empty jpg
        // inside the cache directory.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File photo = new File(answerActivity(harness, "takePhoto", Activity.RESULT_OK, shot).getJSONObject("data").getString("path"));
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
        assertTrue(photo.getPath().startsWith(app.getCacheDir().getPath()));
        // A cancelled result with no intent must reject with the message Отменено.
        JSONObject cancelled = answerActivity(harness, "takePhoto", Activity.RESULT_CANCELED, null);
        assertEquals("Отменено", cancelled.getJSONObject("data").getString("message"));

        // The gallery answer must return the picked content URI unchanged as its path.
        Uri picked = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("42").build();
        JSONObject gallery = answerActivity(harness, "pickGallery", Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), gallery.getJSONObject("data").getString("path"));
    }

    @Test
    public void voiceNoteRecordsOnceAtATime() throws Exception {
        AppHarness harness = AppHarness.start();
        // A second start must report already_recording, and a stop with nothing running must
        // report not_recording, both as the answer's message.
        assertTrue(harness.call("KdNative", "startAudioRecording", data()).getJSONObject("data").getBoolean("started"));
        assertEquals("already_recording", harness.call("KdNative", "startAudioRecording", data()).getJSONObject("data").getString("message"));
        JSONObject note = harness.call("KdNative", "stopAudioRecording", data()).getJSONObject("data");
        assertTrue(note.getString("path").endsWith(".m4a"));
        // durationMs is only required to be non-negative.
        assertTrue(note.getLong("durationMs") >= 0);
        assertEquals("not_recording", harness.call("KdNative", "stopAudioRecording", data()).getJSONObject("data").getString("message"));
    }

    @Test
    public void recordingsAutoStopOnlyThemselves() throws Exception {
        AppHarness harness = AppHarness.start();
        // Each 1-second recording is stopped by hand, so its auto-stop is still pending when the
        // 60-second video starts.
        harness.call("KdNative", "startAudioRecording", data("maxDurationSec", 1));
        harness.call("KdNative", "stopAudioRecording", data());
        harness.call("KdNative", "startVideoRecording", data("maxDurationSec", 1));
        harness.call("KdNative", "stopVideoRecording", data());
        assertTrue(harness.call("KdNative", "startVideoRecording", data("maxDurationSec", 60)).getBoolean("success"));
        // recordAudio must also be refused while the video records.
        assertEquals("already_recording", harness.call("KdNative", "recordAudio", data()).getJSONObject("data").getString("message"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the earlier recordings' auto-stops come due
        // The 60-second video must survive the earlier auto-stops, so stopping it returns its mp4
        // path.
        assertTrue(harness.call("KdNative", "stopVideoRecording", data()).getJSONObject("data").getString("path").endsWith(".mp4"));
    }
}
