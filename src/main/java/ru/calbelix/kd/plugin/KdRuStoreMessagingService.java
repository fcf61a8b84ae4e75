/*
 * Receives RuStore push callbacks and turns each incoming message into a system notification that
 * opens MainActivity. New tokens and errors are only logged; the backend receives tokens through
 * KdRuStoreRegistrar, not here.
 */
package ru.calbelix.kd.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Map;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public class KdRuStoreMessagingService extends RuStoreMessagingService {
    private static final String TAG = "KdRuStorePush";
    private static final String CHANNEL_ID = "kd_rustore_push";

    @Override
    public void onNewToken(String token) {
        // Logs only the token length, never its value.
        Log.i(TAG, "onNewToken len=" + (token == null ? 0 : token.length()));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Default title and empty body, replaced by each non-null field of the notification
            // part.
            String title = "КД";
            String body = "";
            if (message.getNotification() != null) {
                if (message.getNotification().getTitle() != null) {
                    title = message.getNotification().getTitle();
                }
                if (message.getNotification().getBody() != null) {
                    body = message.getNotification().getBody();
                }
            }
            Map<String, String> data = message.getData();
            // The data map is read only when the notification gave no body; then its title also
            // overrides the notification title, and a body key mapped to null leaves body null,
            // which the call below turns into an empty string.
            if ((body == null || body.isEmpty()) && data != null) {
                if (data.containsKey("body")) body = data.get("body");
                if (data.containsKey("title")) title = data.get("title");
            }
            showNotification(title, body != null ? body : "");
        } catch (Throwable t) {
            Log.e(TAG, "onMessageReceived", t);
        }
    }

    @Override
    public void onError(List<? extends RuStorePushClientException> exceptions) {
        if (exceptions == null) return;
        for (RuStorePushClientException e : exceptions) {
            Log.e(TAG, "push error: " + e);
        }
    }

    private void showNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist only from Android 8; creating an existing channel id again is allowed, so
        // this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "КД Push",
                NotificationManager.IMPORTANCE_HIGH
            );
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, ru.calbelix.kd.MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(ru.calbelix.kd.R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The id is the current time modulo Integer.MAX_VALUE, a non-negative int, so successive
        // notifications usually get distinct ids and stack instead of replacing each other.
        nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }
}
