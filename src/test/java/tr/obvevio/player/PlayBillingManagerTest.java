package tr.obvevio.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingManagerTest {
    @Test
    public void listsThePlansOfTheCatalogue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PlayBillingManager.Plan> shown = new ArrayList<>();
        PlayBillingManager billing = new PlayBillingManager(activity, new PlayBillingManager.Listener() {
            @Override public void onCatalogChanged(List<PlayBillingManager.Plan> plans, String message) { shown.clear(); shown.addAll(plans); }
            @Override public void onEntitlementChanged(boolean active, boolean lifetime, boolean checked) { }
            @Override public void onPurchaseCheckChanged(boolean checking) { }
            @Override public void onMessage(String message) { }
        });
        billing.start();
        Harness.until(() -> shown.size() == 3, 5_000);

        assertEquals("aylik", shown.get(0).id);
        assertEquals("99 TL / ay", shown.get(0).price);
        assertEquals("7 gün ücretsiz; ardından 99 TL / ay olarak otomatik yenilenir. "
                + "İstediğiniz zaman Play Store'dan iptal edebilirsiniz.", shown.get(0).terms);
        assertEquals("yillik", shown.get(1).id);
        assertEquals("799 TL / yıl", shown.get(1).price);
        assertEquals("lifetime", shown.get(2).id);
        assertEquals("1.499 TL", shown.get(2).price);
        billing.close();
    }
}
