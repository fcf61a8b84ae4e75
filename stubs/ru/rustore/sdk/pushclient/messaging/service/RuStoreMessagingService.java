// Stand-in for the push SDK (not served by any registry here): the service that the SDK hands
// tokens, messages and errors to; the app subclasses it.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public abstract class RuStoreMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onError(List<? extends RuStorePushClientException> errors) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
