/*
 * Tests PlayBillingManager with PlayAccount supplying the billing client's answers. The Listener
 * keeps the latest catalogue in shown and records every callback as a string in events, so tests
 * can assert the exact order of callbacks. started() waits until all three plans are listed and
 * the startup purchase check is over, then clears events, so each test sees only what its own
 * actions cause. The tests cover catalogue contents, the three-day lifetime of a cached grant read
 * from preferences, period labels, how purchase updates grant or refuse access, and buying an
 * unknown plan.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingManagerTest {
    private static final long HOUR = 3_600_000L;
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and
     * empty lists.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<PlayBillingManager.Plan> shown = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private PlayBillingManager manager() {
        return new PlayBillingManager(activity, new PlayBillingManager.Listener() {
            @Override public void onCatalogChanged(List<PlayBillingManager.Plan> plans, String message) {
                shown.clear();
                shown.addAll(plans);
                // Each catalogue update is logged as "catalog N", where N is the plan count.
                events.add("catalog " + plans.size());
            }
            @Override public void onEntitlementChanged(boolean active, boolean lifetime, boolean checked) {
                events.add("entitled " + active + " " + lifetime + " " + checked);
            }
            @Override public void onPurchaseCheckChanged(boolean checking) { events.add("checking " + checking); }
            @Override public void onMessage(String message) { events.add(message); }
        });
    }

    private PlayBillingManager started() throws Exception {
        PlayBillingManager billing = manager();
        billing.start();
        // Both conditions are needed: if the startup check were still running, its late events
        // would land after the clear.
        Harness.until(() -> shown.size() == 3 && !billing.isPurchaseCheckInFlight(), 5_000);
        events.clear();
        return billing;
    }

    @Test
    public void listsThePlansOfTheCatalogue() throws Exception {
        started().close();
        assertEquals("aylik", shown.get(0).id);
        assertEquals("99 TL / ay", shown.get(0).price);
        assertEquals("7 gün ücretsiz; ardından 99 TL / ay olarak otomatik yenilenir. "
                + "İstediğiniz zaman Play Store'dan iptal edebilirsiniz.", shown.get(0).terms);
        assertEquals("aylik_99_tl/aylik/ucretsiz-7-gun", shown.get(0).offerToken);
        assertEquals("yillik", shown.get(1).id);
        assertEquals("799 TL / yıl", shown.get(1).price);
        assertEquals("lifetime", shown.get(2).id);
        assertEquals("1.499 TL", shown.get(2).price);
    }

    @Test
    public void cachedGrantCountsForThreeDaysOnly() {
        // Rows are stored entitled flag, stored lifetime flag, check time, then expected
        // entitlement and lifetime. 71 h ago still counts and 73 h ago does not, which fits a 72 h
        // window. A check time an hour in the future is ignored, as is 0. A stored false grants
        // nothing even when lifetime is true.
        long now = System.currentTimeMillis();
        // entitled, lifetime, checked at -> expected entitlement, expected lifetime
        Object[][] cases = {
            {true, true, now - 71 * HOUR, true, true},
            {true, false, now - 73 * HOUR, false, false},
            {true, true, now + HOUR, false, false},
            {true, false, 0L, false, false},
            {false, true, now - HOUR, false, false},
        };
        for (Object[] c : cases) {
            // commit writes synchronously, so the manager built next already reads these values.
            // Its answers come without start being called.
            activity.getSharedPreferences("obvevio_player_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("play_billing_entitled", (Boolean) c[0])
                    .putBoolean("play_billing_lifetime", (Boolean) c[1])
                    .putLong("play_billing_checked_at", (Long) c[2]).commit();
            PlayBillingManager billing = manager();
            assertEquals(c[3], billing.hasEntitlement());
            assertEquals(c[4], billing.hasLifetime());
        }
    }

    @Test
    public void periodLabels() throws Exception {
        Method label = PlayBillingManager.class.getDeclaredMethod("periodLabel", String.class);
        label.setAccessible(true);
        // P1M, P1Y and P1W become words, and PnD becomes "n gün". Other forms such as P3M or the
        // malformed PD come back unchanged, and empty or null input gives the generic "dönem".
        String[][] cases = {{"P1M", "ay"}, {"P1Y", "yıl"}, {"P1W", "hafta"}, {"P14D", "14 gün"},
            {"P3M", "P3M"}, {"PD", "PD"}, {"", "dönem"}, {null, "dönem"}};
        for (String[] c : cases) assertEquals(c[1], label.invoke(null, c[0]));
    }

    @Test
    public void onlyPaidKnownPurchasesFromPlayGrant() throws Exception {
        PlayBillingManager billing = started();
        // The batch holds a pending monthly purchase, a purchased monthly one with the flag true,
        // and an unknown product. The only event is the pending message, and no entitlement
        // follows.
        billing.onPurchasesUpdated(PlayAccount.result(BillingClient.BillingResponseCode.OK), List.of(
                PlayAccount.purchase("aylik_99_tl", Purchase.PurchaseState.PENDING, false),
                PlayAccount.purchase("aylik_99_tl", Purchase.PurchaseState.PURCHASED, true),
                PlayAccount.purchase("baska_urun", Purchase.PurchaseState.PURCHASED, false)));
        Harness.until(() -> !events.isEmpty(), 5_000);
        assertEquals(List.of("Ödeme beklemede. Google Play onayladığında erişim açılacak."), events);
        assertFalse(billing.hasEntitlement());

        events.clear();
        billing.onPurchasesUpdated(PlayAccount.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(PlayAccount.purchase("obvevio_lifetime", Purchase.PurchaseState.PURCHASED, false)));
        Harness.until(() -> events.contains("checking false"), 5_000);
        // The grant is optimistic; Play's owned purchases (none here) then correct it.
        assertEquals("entitled true true false", events.get(0));
        assertTrue(events.contains("Satın alma doğrulandı; Play Store onayı yeniden denenecek."));
        // The owned-purchases check finds nothing, so the grant ends as inactive, not lifetime,
        // and checked.
        assertEquals("entitled false false true", events.get(events.size() - 1));

        events.clear();
        // USER_CANCELED produces no message, so the single failure message in events comes from
        // ERROR.
        billing.onPurchasesUpdated(PlayAccount.result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        billing.onPurchasesUpdated(PlayAccount.result(BillingClient.BillingResponseCode.ERROR), null);
        Harness.until(() -> !events.isEmpty(), 5_000);
        assertEquals(List.of("Google Play satın alma işlemi tamamlanamadı. "), events);
        billing.close();
    }

    @Test
    public void buyingAnUnknownPlanRefreshesTheCatalogue() throws Exception {
        PlayBillingManager billing = started();
        // An unknown plan id first yields the "refreshing" message, then a reload that lists three
        // plans again.
        billing.purchase("yok");
        Harness.until(() -> events.contains("catalog 3"), 5_000);
        assertEquals("Ürün bilgisi yenileniyor. Biraz sonra tekrar seçin.", events.get(0));
        billing.close();
    }
}
