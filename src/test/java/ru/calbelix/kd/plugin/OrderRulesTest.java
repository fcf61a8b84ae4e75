/*
 * Runs the order-offer rules against fixed Russian courier texts under Robolectric. It covers
 * address filtering and cleanup, offer parsing from screen and notification text, flattening of
 * notification extras, and the coordinator's once-per-offer pricing. The parsers and the offer
 * state are shared singletons, so the offer state is cleared after every test. The last test
 * drives a local KdBackendStub: the first offer is priced remotely, a repeat of the same offer
 * sends nothing, and a session the backend rejects makes the price come from the local calculator.
 */
package ru.calbelix.kd.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.KdBackendStub;
import ru.calbelix.kd.AppHarness;

/** The rules the order offer pipeline rests on, grouped per part. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AddressParser addresses = AddressParser.INSTANCE;
    private final OrderOfferParser offers = OrderOfferParser.INSTANCE;

    @After
    public void clear() {
        // OrderOfferState is a singleton that holds the last offer and its price, so a price set
        // in one test would still be there in the next without this reset.
        OrderOfferState.INSTANCE.clearOffer();
    }

    @Test
    public void addressParser() {
        // Counts of notifications, store banners and counts of pickups and deliveries are junk,
        // and the fourth case shows a count stays junk even when a street follows it.
        assertTrue(addresses.isJunkAddress("3 уведомления"));
        assertTrue(addresses.isJunkAddress("Google Play: обновления"));
        assertTrue(addresses.isJunkAddress("2 получения, 2 вручения"));
        assertTrue(addresses.isJunkAddress("3 получения, ул. Ленина"));
        assertFalse(addresses.isJunkAddress("ул. Ленина, 5"));
        // The address is cut out of a longer body: a venue name in front of it, or a prompt ending
        // in a colon, is dropped.
        assertEquals("пр-т Мира, 12", addresses.extractAddress("Заказ", "Кафе у метро пр-т Мира, 12"));
        assertEquals("ул. Ленина, 5", addresses.extractAddress("Заказ", "Ваш заказ ждёт: ул. Ленина, 5"));
        // Only street and house are kept: the leading dash and the flat and floor tail are
        // removed.
        assertEquals("ул. Ленина, 5", addresses.cleanAddress("— ул. Ленина, 5, кв. 12, этаж 3"));
        // A house number may carry a letter suffix, but a bare 1 after a short street word and a
        // number after the word for photo do not count.
        assertTrue(addresses.hasHouseNumber("Садовая улица 14а"));
        assertFalse(addresses.hasHouseNumber("ул 1"));
        assertFalse(addresses.hasHouseNumber("ул. Ленина, фото 5"));
        // An otherwise good address is rejected when the title is a discount (Скидка) rather than
        // an order.
        assertFalse(addresses.isValidOrderAddress("Скидка", "ул. Ленина, 5"));
        // Only the courier app's package matches, not every package under the same vendor prefix.
        assertTrue(addresses.isYandexCourierApp("com.yandex.go.delivery"));
        assertFalse(addresses.isYandexCourierApp("ru.yandex.music"));
    }

    @Test
    public void orderOfferParser() {
        OrderOfferParser.OrderOffer labels = offers.parseScreen(OrderOfferTest.OFFER);
        assertEquals(List.of("ул. Тверская, 7", "пр. Мира, 21"), labels.getAddresses());
        assertEquals(150, labels.getSurgeRub());
        assertTrue(labels.getDoorToDoor());

        // Pickup and delivery section headers may end in a colon or a dash, and the entrance note
        // after the house number is cut off the address.
        OrderOfferParser.OrderOffer sections = offers.parse("2 получения, 2 вручения",
                "Получение: ул. Тверская, 7\nВручение — пр. Мира, 21, подъезд 2");
        assertEquals(List.of("ул. Тверская, 7", "пр. Мира, 21"), sections.getAddresses());

        // Addresses joined by arrows form the route, and the point count comes from the "4 точки"
        // header, so it can be larger than the three addresses found.
        OrderOfferParser.OrderOffer loose = offers.parseScreen("4 точки • ул. Тверская, 7 → пр. Мира, 21 → наб. Шевченко, 3"
                + "\n+10 ₽ +40 ₽ +150 ₽ от двери до двери");
        assertEquals(3, loose.getAddresses().size());
        assertEquals(4, loose.getPointCount());
        assertEquals(150, loose.getSurgeRub()); // 10 a point and 4 × 10 are the door-to-door rates
        // Without the door-to-door wording, a lone +40 ₽ is taken as the surge.
        assertEquals(40, offers.parseScreen("ул. Тверская, 7 → пр. Мира, 21 +40 ₽").getSurgeRub());
        // A single pickup address with no second point gives null, not an offer.
        assertNull(offers.parseScreen("Получение\nул. Тверская, 7"));

        // A screen marked as a missed order (Заказ пропущен) is not an offer screen, even with
        // both sections present.
        assertFalse(offers.isOrderOfferScreen("Заказ пропущен\nПолучение\nул. Тверская, 7\nВручение\nпр. Мира, 21"));
        // A notification counts as an offer from its title together with the accept word in the
        // body; an address alone is not enough.
        assertTrue(offers.isOrderOfferNotification("Новый заказ", "Принять\nПолучение"));
        assertFalse(offers.isOrderOfferNotification("Сообщение", "ул. Тверская, 7"));
    }

    @Test
    public void notificationTextExtractor() {
        // The extras are built by hand to check which keys are read and in what order.
        Bundle extras = new Bundle();
        extras.putCharSequence(Notification.EXTRA_TITLE, "Заказ");
        extras.putCharSequence(Notification.EXTRA_TEXT, "ул. Тверская, 7");
        extras.putCharSequence(Notification.EXTRA_BIG_TEXT, "ул. Тверская, 7");
        Bundle message = new Bundle();
        message.putCharSequence("text", "Вручение: пр. Мира, 21");
        extras.putParcelableArray(Notification.EXTRA_MESSAGES, new Bundle[] {message});
        extras.putCharSequence("courier.price", "+150 ₽");
        extras.putCharSequence("android.ignored", "  ");
        // Title, text, each message's text and the custom price extra are joined by newlines. The
        // big text equals the text, so it appears only once, and the blank extra is dropped.
        assertEquals("Заказ\nул. Тверская, 7\nВручение: пр. Мира, 21\n+150 ₽", NotificationTextExtractor.INSTANCE.extract(extras));
        // A null bundle gives an empty string rather than an exception.
        assertEquals("", NotificationTextExtractor.INSTANCE.extract(null));
    }

    @Test
    public void repeatOfferKeepsItsPriceAndPriceFallsBackLocally() throws Exception {
        OrderOfferParser.OrderOffer offer = offers.parseScreen(OrderOfferTest.OFFER);
        // The addresses are lowercased and joined with the surge, the door-to-door flag and the
        // point count, so handing in the same offer again gives the same key.
        assertEquals("ул. тверская, 7|пр. мира, 21|150|true|2", OrderOfferCoordinator.INSTANCE.offerFingerprint(offer));
        // KdBackendStub knows only sess-1; any other session token gets 401.
        try (KdBackendStub backend = new KdBackendStub("sess-1")) {
            KdPrefs.INSTANCE.save(app, "sess-1", backend.url(), "msk", "express");
            // The first handling prices the offer remotely: the express base of 120, plus 40 × 2
            // points, plus the 150 surge, plus 10 × 2 for door to door, gives 370.
            OrderOfferCoordinator.INSTANCE.handleOffer(app, offer, "notification");
            // Pricing runs asynchronously, so the test waits until the state holds a price before
            // repeating the offer.
            AppHarness.waitFor(() -> OrderOfferState.INSTANCE.getPriceRub() != null);
            // The same fingerprint must not cause a second request, and the pause gives any such
            // request time to reach the backend before the count is checked.
            OrderOfferCoordinator.INSTANCE.handleOffer(app, offer, "notification");
            Thread.sleep(200);
            assertEquals(1, backend.requests.size());
            assertEquals(Integer.valueOf(370), OrderOfferState.INSTANCE.getPriceRub());

            // With a session the backend does not know, the remote estimate gets 401 and estimate
            // returns a locally computed figure.
            KdPrefs.INSTANCE.save(app, "expired", backend.url(), "msk", "express");
            assertEquals(Integer.valueOf(227), OrderPriceCalculator.INSTANCE.estimate(app, offer));
            // The rejected call is the second one logged, after the successful estimate.
            assertEquals(401, backend.requests.get(1).code);
        }
    }
}
