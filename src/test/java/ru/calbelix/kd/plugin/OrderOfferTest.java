/*
 * Feeds courier-app notifications and accessibility events into KdNotificationListener,
 * YandexAccessibilityService and OrderOfferCoordinator. It checks the bubble through OverlayTest's
 * bubbles and text helpers and checks estimate requests through KdBackendStub. setUp grants the
 * overlay permission, saves a session with city msk and enables the overlay. tearDown hides the
 * bubble, clears OrderOfferState and closes the backend, because those objects are shared across
 * tests. One test swaps the backend for a raw ServerSocket to control when each estimate answers.
 */
package ru.calbelix.kd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.calbelix.kd.AppHarness.data;
import static ru.calbelix.kd.plugin.OverlayTest.bubbles;
import static ru.calbelix.kd.plugin.OverlayTest.text;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.KdBackendStub;
import ru.calbelix.kd.AppHarness;

/** Order offers and order addresses from the courier app's notifications and screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest {
    /**
     * The package these tests post as the courier app; posts from other packages must be ignored.
     */
    static final String COURIER = "ru.yandex.taximeter";
    /**
     * Offer text, one screen line per newline; lateEstimateOfAnEarlierOfferIsDropped swaps +150
     * for +250 to build a second, different offer.
     */
    static final String OFFER = "Получение\nул. Тверская, 7\nВручение\nпр. Мира, 21\n+150 ₽\nот двери до двери";
    private final Application app = RuntimeEnvironment.getApplication();
    private KdBackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Without this, bubble returns null and no overlay view is ever added.
        ShadowSettings.setCanDrawOverlays(true);
        backend = new KdBackendStub("sess-1");
        KdPrefs.INSTANCE.save(app, "sess-1", backend.url(), "msk", "express");
        KdPrefs.INSTANCE.setOverlayEnabled(app, true);
    }

    @After
    public void tearDown() {
        OverlayManager.INSTANCE.hide(app);
        // OverlayManager and OrderOfferState are Kotlin objects reached through INSTANCE, so state
        // left by one test would leak into the next without this reset.
        OrderOfferState.INSTANCE.clearOffer();
        backend.close();
    }

    private StatusBarNotification posted(String pkg, int id, String title, String body) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(body).build();
        // The package is passed as both package and op package, and the post time 1000 is what
        // onNotificationPosted would send as notifiedAt.
        return new StatusBarNotification(pkg, pkg, id, null, 1, 1, n, Process.myUserHandle(), null, 1000L);
    }

    private static void waitForPrice(View bubble, String price) {
        AppHarness.waitFor(() -> text(bubble, R.id.overlay_price).equals(price));
    }

    @Test
    public void offerNotificationShowsLoadingThenPriceAndRemovalClears() {
        KdNotificationListener listener = Robolectric.setupService(KdNotificationListener.class);
        StatusBarNotification offer = posted(COURIER, 7, "Новый заказ · 2 точки", OFFER);
        listener.onNotificationPosted(offer);
        View bubble = bubbles(app).get(0);
        // The loading text is expected at once, before waitForPrice pumps the looper.
        assertEquals("…", text(bubble, R.id.overlay_price));
        // 120 express + 40 a point + 150 surge + 10 a point door to door, from the backend stand-in.
        waitForPrice(bubble, "370 ₽");
        // Index 0 means the estimate is the first request this backend received.
        assertEquals("/api/native/order-estimate", backend.requests.get(0).path);

        // Removing the same notification must match the key stored with the offer and bring the
        // coefficients back.
        listener.onNotificationRemoved(offer);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.overlay_coeff_block).getVisibility());
        assertEquals(false, OrderOfferState.INSTANCE.isActive());

        // Saving an empty city sends the next estimate down the local path.
        KdPrefs.INSTANCE.save(app, "sess-1", backend.url(), "", "express");
        listener.onNotificationPosted(posted(COURIER, 8, "Новый заказ · 2 точки", OFFER));
        waitForPrice(bubble, "227 ₽"); // local estimate without a city: 150 + 57 + 2 × 10
        // A posted dismissal with an empty body must clear the offer without any removal.
        listener.onNotificationPosted(posted(COURIER, 9, "Заказ ушёл другому курьеру", ""));
        assertEquals(false, OrderOfferState.INSTANCE.isActive());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.overlay_coeff_block).getVisibility());
    }

    private static void answerEstimate(Socket client, int total) throws Exception {
        // Content-Length counts characters, which equals bytes here because the body is ASCII.
        String body = "{\"ok\":true,\"total\":" + total + "}";
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void lateEstimateOfAnEarlierOfferIsDropped() throws Exception {
        // Port 0 picks a free port, and backlog 5 lets both estimate connections queue; nothing
        // answers until the test writes, so the test decides the order of replies.
        try (ServerSocket slowBackend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            KdPrefs.INSTANCE.save(app, "sess-1", "http://127.0.0.1:" + slowBackend.getLocalPort(), "msk", "express");
            OrderOfferCoordinator.INSTANCE.handleOffer(app, OrderOfferParser.INSTANCE.parseScreen(OFFER), "accessibility");
            Socket first = slowBackend.accept();
            List<Thread> estimating = new ArrayList<>();
            // Threads whose stack mentions OrderPriceCalculator are taken as the first estimate's
            // workers, so they can be joined after their late answer.
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                if (Arrays.toString(stack).contains("OrderPriceCalculator")) estimating.add(thread);
            });
            OrderOfferCoordinator.INSTANCE.handleOffer(app, OrderOfferParser.INSTANCE.parseScreen(OFFER.replace("+150", "+250")), "accessibility");
            Socket second = slowBackend.accept();
            // The second offer is answered first, and its 470 must show.
            answerEstimate(second, 470);
            View bubble = bubbles(app).get(0);
            waitForPrice(bubble, "470 ₽");
            // The earlier offer's answer arrives late and must overwrite neither the bubble nor
            // OrderOfferState.
            answerEstimate(first, 370);
            // Joining the estimating threads and idling the looper lets any update posted by the
            // late answer run before the final asserts.
            for (Thread thread : estimating) thread.join(15_000);
            ShadowLooper.idleMainLooper();
            assertEquals("470 ₽", text(bubble, R.id.overlay_price));
            assertEquals(Integer.valueOf(470), OrderOfferState.INSTANCE.getPriceRub());
            first.close();
            second.close();
        }
    }

    @Test
    public void offerScreenShowsPriceAndDismissedScreenClears() {
        YandexAccessibilityService service = Robolectric.setupService(YandexAccessibilityService.class);
        AccessibilityEvent screen = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        screen.setPackageName(COURIER);
        // Lines go into the event's own text, which screenText reads when the window tree yields
        // nothing; the extra Принять line comes first.
        for (String line : ("Принять\n" + OFFER).split("\n")) screen.getText().add(line);
        service.onAccessibilityEvent(screen);
        View bubble = bubbles(app).get(0);
        waitForPrice(bubble, "370 ₽");
        assertEquals("accessibility", OrderOfferState.INSTANCE.getSource());

        AccessibilityEvent skipped = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        skipped.setPackageName(COURIER);
        // Any screen that is not an offer clears the offer, hiding the order block.
        skipped.getText().add("Заказ пропущен");
        service.onAccessibilityEvent(skipped);
        assertEquals(View.GONE, bubble.findViewById(R.id.overlay_order_block).getVisibility());
        assertEquals(false, OrderOfferState.INSTANCE.isActive());
    }

    @Test
    public void orderAddressReachesWebLayerOnlyFromCourierApp() throws Exception {
        AppHarness harness = AppHarness.start();
        // Sent without reading an answer; the next queued answer after the call below must be the
        // orderDetected event.
        harness.send("KdNative", "addListener", data("eventName", "orderDetected"));
        harness.call("KdNative", "isAirplaneModeOn", data()); // the plugin thread has taken the listener
        KdNotificationListener listener = Robolectric.setupService(KdNotificationListener.class);
        // The same address from another app's package must emit nothing, so the only queued event
        // is the courier app's.
        listener.onNotificationPosted(posted("org.telegram.messenger", 1, "Новый заказ", "Забрать: ул. Ленина, 15"));
        listener.onNotificationPosted(posted(COURIER, 2, "Новый заказ", "Забрать: ул. Ленина, 15, кв. 4"));
        JSONObject event = harness.next().getJSONObject("data");
        assertEquals(COURIER, event.getString("sourceApp"));
        // The address leaves out the кв. 4 part of the body.
        assertEquals("ул. Ленина, 15", event.getString("address"));
        assertEquals("Новый заказ", event.getString("title"));
        // An address-only notification is not an offer, so no bubble is added.
        assertTrue(bubbles(app).isEmpty());
    }
}
