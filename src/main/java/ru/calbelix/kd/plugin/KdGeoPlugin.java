/*
 * Exposes a one-shot position lookup to the web layer. getCurrentPosition checks permissions,
 * picks the best last-known fix across enabled providers, and returns it at once if under two
 * minutes old. Otherwise it asks the GPS and network providers for one update each and starts a
 * 12-second timer. The listener and the timer both run on the main looper and share the done flag,
 * so whichever fires first settles the call and the other does nothing; the timer falls back to
 * the older cached fix or rejects with timeout.
 */
package ru.calbelix.kd.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;

@CapacitorPlugin(
    name = "KdGeo",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class KdGeoPlugin extends Plugin {

    private static final String TAG = "KdGeo";

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        Context ctx = getContext();
        boolean fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; the call is rejected only when both are missing.
        if (!fine && !coarse) {
            call.reject("location_denied");
            return;
        }

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            call.reject("no_location_manager");
            return;
        }

        Location last = null;
        try {
            // getProviders(true) lists only enabled providers; those with no cached fix are
            // skipped.
            List<String> providers = lm.getProviders(true);
            for (String p : providers) {
                Location loc = lm.getLastKnownLocation(p);
                if (loc == null) continue;
                if (last == null) {
                    last = loc;
                    continue;
                }
                // Prefer newer and/or more accurate.
                if (loc.getTime() > last.getTime() + 30_000L
                        || (Math.abs(loc.getTime() - last.getTime()) < 30_000L && loc.getAccuracy() < last.getAccuracy())) {
                    // Example: with last at 100 000 ms and 20 m accuracy, a fix at 110 000 ms and
                    // 10 m replaces it (within 30 s, more accurate), one at 140 000 ms and 50 m
                    // replaces it (over 30 s newer), and one at 120 000 ms and 50 m does not.
                    last = loc;
                }
            }
        } catch (SecurityException e) {
            call.reject("location_denied");
            return;
        }

        // If cached fix is recent (<2 min), return immediately.
        if (last != null && System.currentTimeMillis() - last.getTime() < 120_000L) {
            resolveLocation(call, last);
            return;
        }

        // Request one fresh update, but always fall back to cached position on timeout.
        final Location cached = last;
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array so the anonymous listener and the lambda can flip the same flag;
        // both run on the main looper, so no locking is used.
        final boolean[] done = new boolean[]{false};

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) return;
                done[0] = true;
                try {
                    // Removing this listener also cancels the other provider's pending request,
                    // since both requests share it.
                    lm.removeUpdates(this);
                } catch (Exception ignored) {
                }
                resolveLocation(call, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // If neither provider is enabled, only the timeout below settles the call. Before Android 12
        // the GPS provider takes fine permission only, so coarse alone asks the network provider.
        try {
            if ((fine || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
            }
            // The network request is made whichever permission is held; if both providers fire,
            // the done flag keeps only the first result.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            call.reject("location_denied");
            return;
        } catch (Exception e) {
            // Other failures are only logged; the timer still settles the call with the cached fix
            // or a timeout.
            Log.w(TAG, "requestSingleUpdate", e);
        }

        // 12 s later a still-unsettled call falls back to the cached fix, which may be older than
        // two minutes, or rejects with timeout.
        handler.postDelayed(() -> {
            if (done[0]) return;
            done[0] = true;
            try {
                lm.removeUpdates(listener);
            } catch (Exception ignored) {
            }
            if (cached != null) {
                resolveLocation(call, cached);
            } else {
                call.reject("timeout");
            }
        }, 12_000L);
    }

    private void resolveLocation(PluginCall call, Location loc) {
        JSObject out = new JSObject();
        out.put("lat", loc.getLatitude());
        out.put("lon", loc.getLongitude());
        // -1.0 marks a fix without an accuracy estimate; ts is the fix time in epoch milliseconds
        // and provider is empty when unknown.
        out.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : -1.0);
        out.put("ts", loc.getTime());
        out.put("provider", loc.getProvider() != null ? loc.getProvider() : "");
        call.resolve(out);
    }
}
