// Stand-in for the push SDK (not served by any registry here). Answers from the device's real
// state: with the store app (ru.vk.store) installed there is a token, kept per install, and push is
// available; without it the token fails and push is unavailable; before init both fail.
package ru.rustore.sdk.pushclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;

public final class RuStorePushClient {
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();
    private static final String STORE_PACKAGE = "ru.vk.store";

    private volatile Application app;

    private RuStorePushClient() {
    }

    public void init(Application application, String projectId) {
        if (projectId == null || projectId.trim().isEmpty()) {
            throw new IllegalArgumentException("projectId is empty");
        }
        app = application;
    }

    public boolean isInitialized() {
        return app != null;
    }

    public Task<String> getToken() {
        RuStorePushClientException problem = problem();
        if (problem != null) return Task.failure(problem);
        SharedPreferences prefs = app.getSharedPreferences("rustore_push_client", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is a random UUID kept in this stub's own preferences, unlike the real
            // client, whose token comes from the push service.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Task.success(token);
    }

    public Task<FeatureAvailabilityResult> checkPushAvailability() {
        RuStorePushClientException problem = problem();
        if (!isInitialized()) return Task.failure(problem);
        return Task.success(new FeatureAvailabilityResult(problem == null, problem));
    }

    private RuStorePushClientException problem() {
        if (app == null) return new RuStorePushClientException("push client is not initialized");
        try {
            app.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return new RuStorePushClientException("store app " + STORE_PACKAGE + " is not installed");
        }
    }
}
