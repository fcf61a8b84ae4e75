/*
 * Checks KdGeo.getCurrentPosition in two phases on one harness. Without location permission the
 * call is rejected with location_denied. Once the permission is granted and a GPS fix is set as
 * the last known location, the call resolves with that fix's coordinates and provider name.
 */
package ru.calbelix.kd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbelix.kd.AppHarness.data;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbelix.kd.AppHarness;

/** The current position through KdGeo. */
@RunWith(RobolectricTestRunner.class)
public class KdGeoPluginTest {
    @Test
    public void currentPositionNeedsPermissionAndGivesTheFix() throws Exception {
        AppHarness app = AppHarness.start();
        JSONObject denied = app.call("KdGeo", "getCurrentPosition", data());
        assertFalse(denied.getBoolean("success"));
        assertEquals("location_denied", denied.getJSONObject("data").getString("message"));

        // Permissions are granted on the application, so the harness started above sees them
        // without being restarted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7512);
        fix.setLongitude(37.6184);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        JSONObject pos = app.call("KdGeo", "getCurrentPosition", data()).getJSONObject("data");
        // Coordinates are compared with a 1e-6 tolerance because they pass through JSON as
        // doubles.
        assertEquals(55.7512, pos.getDouble("lat"), 1e-6);
        assertEquals(37.6184, pos.getDouble("lon"), 1e-6);
        assertEquals("gps", pos.getString("provider"));
    }
}
