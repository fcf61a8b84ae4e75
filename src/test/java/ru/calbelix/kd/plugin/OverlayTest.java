/*
 * Checks the floating coefficient bubble and the service that keeps it. Enabling the overlay
 * through the KdNative bridge starts KdWidgetService, which the test then runs by hand: the
 * service goes foreground and adds one window whose text follows the saved and updated
 * coefficients and whose opacity has a lower bound. It also checks when background work is
 * allowed, and that clearing an offer brings a bubble back from order mode to coefficients.
 * Windows are found through Robolectric's window manager shadow by the bubble's root id, and the
 * overlay and offer state are reset after each test.
 */
package ru.calbelix.kd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calbelix.kd.AppHarness.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import ru.calbelix.kd.AppHarness;

/** The floating overlay with the coefficients and its widget service. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KdPrefs prefs = KdPrefs.INSTANCE;

    /** The overlay bubbles among the windows shown. */
    static List<View> bubbles(Context ctx) {
        List<View> out = new ArrayList<>();
        // Robolectric's window manager shadow lists every view added as a window, and matching the
        // root id keeps only bubbles.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.getId() == R.id.overlay_root) out.add(v);
        }
        return out;
    }

    /**
     * The id must name a TextView inside root; an id that is not found throws a
     * NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Before
    public void allowOverlay() {
        // Robolectric's settings shadow reports the overlay permission as granted for every test
        // here.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void hideOverlay() {
        // OverlayManager and OrderOfferState are singletons, so a bubble or an offer left over
        // from one test would be seen by the next.
        OverlayManager.INSTANCE.hide(app);
        OrderOfferState.INSTANCE.clearOffer();
    }

    private ServiceController<KdWidgetService> startedWidget() {
        // Robolectric only records started services, so this takes the intent the app sent and
        // creates the service with it, running onCreate and onStartCommand under the test's
        // control.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KdWidgetService.class.getName(), started.getComponent().getClassName());
        // The intent is delivered with no flags and start id 1.
        return Robolectric.buildService(KdWidgetService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void overlayFollowsSettingsThroughWidgetService() throws Exception {
        // A session has to be saved first, because the widget service stops at once without one,
        // as the next test shows.
        prefs.save(app, "sess-1", "http://127.0.0.1:9", "", "express");
        prefs.saveOverlayCoeffs(app, "1.4", "2.1");
        AppHarness harness = AppHarness.start();
        harness.call("KdNative", "setOverlayEnabled", data("enabled", true));
        ServiceController<KdWidgetService> widget = startedWidget();
        // The service must have called startForeground with the shared foreground id on the
        // kd_foreground channel.
        assertEquals(KdNotificationHelper.NOTIF_FOREGROUND_ID, shadowOf(widget.get()).getLastForegroundNotificationId());
        assertEquals("kd_foreground", shadowOf(widget.get()).getLastForegroundNotification().getChannelId());
        assertEquals(1, bubbles(app).size());
        // The later checks read this same View, so coefficient and opacity updates must reach the
        // window that already exists.
        View bubble = bubbles(app).get(0);
        assertTrue(text(bubble, R.id.overlay_nearest).contains("1.4"));
        assertTrue(text(bubble, R.id.overlay_max).contains("2.1"));

        harness.call("KdNative", "updateOverlayCoeffs", data("nearest", "1.7", "max", "2.5"));
        assertTrue(text(bubble, R.id.overlay_nearest).contains("1.7"));
        assertTrue(text(bubble, R.id.overlay_max).contains("2.5"));

        // An opacity of 0.1 is raised to 0.25, both in the bridge reply and on the view's alpha.
        assertEquals(0.25, harness.call("KdNative", "setOverlayOpacity", data("opacity", 0.1))
                .getJSONObject("data").getDouble("opacity"), 1e-6);
        // findViewById returns the bubble itself here, because the bubble's own id is
        // overlay_root.
        assertEquals(0.25f, bubble.findViewById(R.id.overlay_root).getAlpha(), 1e-6f);

        harness.call("KdNative", "setOverlayEnabled", data("enabled", false));
        // Disabling sends a second start intent, and delivering it as start id 2 lets the service
        // remove the bubble and stop itself.
        widget.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(bubbles(app).isEmpty());
        assertTrue(shadowOf(widget.get()).isStoppedBySelf());
    }

    @Test
    public void widgetServiceStopsAtOnceWithoutSession() {
        prefs.setOverlayEnabled(app, true);
        KdWidgetService service = Robolectric.buildService(KdWidgetService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // An id of 0 is what Robolectric reports when startForeground was never called.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(bubbles(app).isEmpty());
    }

    @Test
    public void backgroundRunsOnlyWithSessionAndAReason() {
        prefs.setOverlayEnabled(app, true);
        assertFalse("no session", prefs.shouldRunBackground(app));
        // Only the session token is set here; an empty url, region and tariff still allow
        // background work once the overlay is on.
        prefs.save(app, "sess-1", "", "", "");
        assertTrue("overlay on", prefs.shouldRunBackground(app));
        prefs.setOverlayEnabled(app, false);
        // Location sharing counts as a reason only together with an app open recorded today.
        prefs.setLocationSharingActive(app, true);
        assertFalse("sharing, app not opened today", prefs.shouldRunBackground(app));
        prefs.touchAppOpen(app);
        assertTrue("sharing, opened today", prefs.shouldRunBackground(app));
        prefs.setLocationSharingActive(app, false);
        prefs.touchYandexPro(app);
        assertTrue("online in the courier app lately", prefs.shouldRunBackground(app));
    }

    @Test
    public void clearOfferRecoversBubbleStuckInOrderMode() {
        prefs.saveOverlayCoeffs(app, "1.2", "1.9");
        // Showing order loading creates the bubble directly, without the widget service, and
        // switches it to the order block.
        OverlayManager.INSTANCE.showOrderLoading(app);
        View bubble = bubbles(app).get(0);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.overlay_order_block).getVisibility());
        // Clearing the offer must switch the bubble back to the coefficient block and fill it
        // again from the saved coefficients.
        OrderOfferCoordinator.INSTANCE.clearOffer(app, false);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.overlay_coeff_block).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.overlay_order_block).getVisibility());
        assertTrue(text(bubble, R.id.overlay_nearest).contains("1.2"));
    }
}
