/*
 * Drives MainActivity under Robolectric with LicenseServer running. It finds views by their
 * visible text or hint and clicks them as a user would. setUp waits until both the purchase
 * buttons and the failed license-check message are on screen, so the startup license check and the
 * catalogue load have finished before any test acts. The tests cover the start screen, license and
 * review-access requests, Play purchases made paid through PlayAccount, the gate that refuses
 * playback without an entitlement, the Media3 controls, the fallback to VLC, and releasing
 * everything on destroy.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.android.billingclient.api.PlayAccount;

import java.util.concurrent.RejectedExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        LicenseServer.start();
        // setup() drives the activity through create, start and resume, so its views exist and its
        // startup work has begun.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Harness.until(() -> screen().contains("Ömür boyu satın alma satın al")
                && screen().contains("Lisans kontrolü başarısız oldu."), 20_000);
    }

    @After
    public void tearDown() {
        // PlayAccount.pay state would otherwise carry into the next test, so it is reset after
        // every test.
        PlayAccount.reset();
        // closingReleasesEverything destroys the controller itself, and this check avoids
        // destroying it a second time.
        if (!activity.isDestroyed()) controller.destroy();
    }

    private String screen() {
        return Harness.screen(activity);
    }

    private <T extends View> T view(Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    /**
     * Depth-first search that returns the first view of the given type whose text equals text, or,
     * for an EditText, whose hint equals it. A null text matches the first view of the type. With
     * a non-null text, the view is cast to TextView, so type must then be TextView or a subclass.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText()))
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String label) {
        // The label doubles as the assertion message. If no view has that label, the lookup
        // returns null and the call throws NullPointerException.
        assertTrue(label, view(TextView.class, label).performClick());
    }

    private void play(String address) {
        // The address field has no text of its own, so it is found by its hint.
        view(EditText.class, "Yayın adresi").setText(address);
        click("Oynat");
    }

    /** Pays for the monthly plan: the stand-in set paid by test code. */
    private void buyPaid() throws InterruptedException {
        PlayAccount.pay();
        click("Aylık abonelik satın al");
        // Playback must not start until billing reports the entitlement, otherwise the gate would
        // refuse it.
        Harness.until(activity.billing::hasEntitlement, 5_000);
    }

    @Test
    public void startShowsLicenceStatusAndPlans() {
        String screen = screen();
        assertTrue(screen, screen.contains("Bu cihaz için lisans kaydı yok. Lisansı kontrol edin."));
        assertTrue(screen.contains("Aylık abonelik · 99 TL / ay\n7 gün ücretsiz;"));
        assertTrue(screen.contains("Yıllık abonelik · 799 TL / yıl"));
        assertTrue(screen.contains("Ömür boyu satın alma · 1.499 TL"));
        assertTrue(screen.contains("Google Play: etkin plan yok"));
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        // The license request must carry the trial start time stored in preferences under
        // trial_started_at.
        assertTrue(LicenseServer.lastRequest.contains("trialStartedAt=" + activity
                .getSharedPreferences("obvevio_player_prefs", 0).getLong("trial_started_at", -1)));
    }

    @Test
    public void licenceCheckAndReviewAccessAreRefused() throws Exception {
        // Counting requests ties each wait below to a new request, rather than to the failure
        // message already left by setUp.
        int before = LicenseServer.requests.get();
        click("Lisansı kontrol et");
        // The failure message disappears at once on click, which shows the screen is refreshed
        // while the check runs.
        assertFalse(screen().contains("Lisans kontrolü başarısız oldu."));
        Harness.until(() -> LicenseServer.requests.get() == before + 1 && screen().contains("Lisans kontrolü başarısız oldu.")
                && view(TextView.class, "Lisansı kontrol et").isEnabled(), 20_000);
        view(EditText.class, "Kullanıcı adı").setText("inceleme");
        view(EditText.class, "Parola").setText("parola");
        click("İnceleme erişimini etkinleştir");
        assertFalse(screen().contains("Lisans kontrolü başarısız oldu."));
        Harness.until(() -> LicenseServer.requests.get() == before + 2 && screen().contains("Lisans kontrolü başarısız oldu."), 20_000);
        // The review attempt is sent as a request flagged review=true, and the license stays
        // inactive afterwards.
        assertTrue(LicenseServer.lastRequest.contains("review=true"));
        assertFalse(activity.license.state().active);
    }

    @Test
    public void buyingUnpaidShowsPlaysAnswer() throws Exception {
        click("Aylık abonelik satın al");
        // Without PlayAccount.pay, the purchase ends with the quoted failure message and grants
        // nothing.
        Harness.until(() -> screen().contains("Google Play satın alma işlemi tamamlanamadı. Ödeme alınmadı"), 5_000);
        assertFalse(activity.billing.hasEntitlement());
    }

    @Test
    public void buyingPaidGrantsEntitlementAndOpensPlayback() throws Exception {
        PlayAccount.pay();
        click("Yıllık abonelik satın al");
        Harness.until(() -> screen().contains("Google Play: abonelik etkin\n"), 5_000);
        play(Harness.media() + "clip.mp4");
        // A non-null media3 shows the gate let playback through to the Media3 engine.
        assertNotNull(activity.media3);
    }

    @Test
    public void restoreRunsTheOwnedPurchasesCheck() throws Exception {
        click("Satın alımları geri yükle");
        // The restore button is disabled as soon as it is clicked and comes back only when the
        // owned-purchases check ends.
        assertFalse(view(TextView.class, "Satın alımları geri yükle").isEnabled());
        Harness.until(() -> view(TextView.class, "Satın alımları geri yükle").isEnabled(), 5_000);
        assertTrue(screen().contains("Google Play: etkin plan yok\n"));
    }

    @Test
    public void gateRefusesPlaybackWhenUnpaid() throws Exception {
        play(Harness.media() + "clip.mp4");
        assertTrue(screen().contains("Oynatmak için etkin bir lisans veya Google Play planı gerekir."));
        // When playback is refused, no Media3 engine is created at all.
        assertNull(activity.media3);
    }

    @Test
    public void media3PlaysAndTheControlsActOnIt() throws Exception {
        Harness.registerDecoders();
        buyPaid();
        play(Harness.media() + "clip.mp4");
        Harness.until(() -> activity.media3.isPlaying(), 20_000);
        Media3Engine engine = activity.media3;

        click("Duraklat");
        assertFalse(engine.isPlaying());
        assertTrue(screen().contains("Media3: duraklatıldı"));
        click("10 sn ileri");
        // A 10 s skip forward clamps at the clip's duration, within 50 ms. The 10 s skip back from
        // there clamps at 0.
        assertEquals(engine.durationMs(), engine.positionMs(), 50);
        click("10 sn geri");
        assertEquals(0, engine.positionMs());
        click("Devam et");
        Harness.until(engine::isPlaying, 5_000);
        view(SeekBar.class, null).setProgress(40);
        // The seek bar sets the volume as progress divided by 100, so progress 40 gives 0.4.
        assertEquals(0.4f, Harness.player(engine).getVolume(), 0.001f);
        click("Ses parçası");
        // The audio track button must leave an audio override in the player's track selection
        // parameters.
        assertTrue(Harness.player(engine).getTrackSelectionParameters().overrides.values().stream()
                .anyMatch(o -> o.getType() == C.TRACK_TYPE_AUDIO));
        Harness.until(() -> screen().contains("Media3: bitti"), 20_000);
    }

    @Test
    public void media3FailureFallsBackToVlcUnlessRefused() throws Exception {
        buyPaid();
        play(Harness.media() + "status/404");
        // A 404 from Media3 leads to a VLC engine and no Media3 engine. This agrees with
        // shouldStopAutomaticFallback returning false for 404 in Media3EngineTest.
        Harness.until(() -> activity.vlc != null, 20_000);
        assertNull(activity.media3);

        play(Harness.media() + "status/403");
        // A 403 stops automatic fallback, so only the Media3 error message shows and neither
        // engine remains.
        Harness.until(() -> screen().contains("Media3: oynatma hatası"), 20_000);
        assertNull(activity.vlc);
        assertNull(activity.media3);

        // Picking VLC directly lets the HLS stream play through VLC. The pause and resume buttons
        // then act on that engine until it reports the end.
        view(TextView.class, "VLC").performClick();
        play(Harness.media() + "hls/index.m3u8");
        Harness.until(() -> activity.vlc.isPlaying(), 5_000);
        click("Duraklat");
        click("Devam et");
        Harness.until(() -> screen().contains("VLC: bitti"), 20_000);
    }

    @Test
    public void closingReleasesEverything() throws Exception {
        buyPaid();
        play(Harness.media() + "clip.mp4");
        ExoPlayer player = Harness.player(activity.media3);
        controller.destroy();
        // After destroy, the activity has dropped its Media3 engine, and the ExoPlayer captured
        // before is idle.
        assertNull(activity.media3);
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());
        // After destroy, billing refuses to refresh owned purchases. The license refresh is
        // rejected by its executor, so that executor no longer accepts work.
        assertFalse(activity.billing.refreshOwnedPurchases(true));
        assertThrows(RejectedExecutionException.class, () -> activity.license.refresh(true, accepted -> { }));
    }
}
