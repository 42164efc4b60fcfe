package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenseServer;

/**
 * AppLicense's own rules: the installation token, state() without a good proof, and the answers
 * refresh() must refuse, given by a licence server of the tests' own (in this test's JVM, in
 * place of the stand-in, with the same certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLicenseAnswersTest {
    /**
     * volatile because the server's handler threads read the values that the test thread writes.
     */
    private static volatile int status;
    private static volatile String body = "";
    private static final AtomicInteger served = new AtomicInteger();
    private static HttpsServer server;

    /** Started in the test's environment, whose TLS provider the client uses too. */
    @Before
    public void listen() throws Exception {
        // The port is fixed at 443, so a second server in the same JVM could not bind; the first
        // one is kept instead.
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LicenseServer.tls()));
        server.createContext("/api/app/license", exchange -> {
            // The request body is read in full before counting and answering.
            exchange.getRequestBody().readAllBytes();
            served.incrementAndGet();
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
        });
        server.start();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("obvevio_player_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void aMalformedTokenIsReplacedAndTheProofDropped() {
        // A 64-character lowercase hex token is kept along with its proof. The uppercase copy
        // fails [a-f0-9]{64}, so AppLicense replaces it with a new token and deletes the proof.
        String good = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        prefs().edit().putString("app_installation_token", good).putString("app_license_proof", "{}").commit();
        new AppLicense(RuntimeEnvironment.getApplication()).close();
        assertEquals(good, prefs().getString("app_installation_token", ""));
        assertTrue(prefs().contains("app_license_proof"));

        prefs().edit().putString("app_installation_token", good.toUpperCase()).commit();
        new AppLicense(RuntimeEnvironment.getApplication()).close();
        assertTrue(prefs().getString("app_installation_token", "").matches("[a-f0-9]{64}"));
        assertFalse(prefs().getString("app_installation_token", "").equals(good));
        assertFalse(prefs().contains("app_license_proof"));
    }

    @Test
    public void stateWithoutAGoodProofIsInactive() {
        // With no proof stored, the state is unknown and carries an empty message.
        AppLicense license = new AppLicense(RuntimeEnvironment.getApplication());
        AppLicense.State none = license.state();
        assertFalse(none.known);
        assertEquals("", none.message);

        // A proof whose signature does not verify makes the state known but inactive, with a
        // message asking for a new check.
        prefs().edit().putString("app_license_proof", "{\"payload\":\"e30=\",\"signature\":\"AAAA\"}").commit();
        AppLicense.State forged = license.state();
        assertTrue(forged.known);
        assertFalse(forged.active);
        assertEquals("Lisans doğrulanamadı. İnternete bağlanıp yeniden kontrol edin.", forged.message);
        license.close();
    }

    @Test
    public void refreshRefusesErrorsOversizedAndBadlySignedAnswers() throws Exception {
        String unsigned = "{\"license\":{\"payload\":\"e30=\",\"signature\":\"AAAA\"}}";
        // Three answers: a 500 error, a 200 whose body is padded past 16,400 characters, and a 200
        // carrying an unsigned licence.
        Object[][] answers = {{500, unsigned}, {200, "{\"pad\":\"" + "x".repeat(16_400) + "\"}"}, {200, unsigned}};
        for (Object[] answer : answers) {
            status = (Integer) answer[0];
            body = (String) answer[1];
            AppLicense license = new AppLicense(RuntimeEnvironment.getApplication());
            BlockingQueue<Boolean> accepted = new ArrayBlockingQueue<>(1);
            // The check is forced, so refresh() starts a request each time. Each answer must end
            // in FALSE within 20 s and leave no proof stored.
            assertTrue(license.refresh(true, accepted::add));
            assertEquals(Boolean.FALSE, accepted.poll(20, TimeUnit.SECONDS));
            assertFalse(prefs().contains("app_license_proof"));
            license.close();
        }
        // One request per answer shows that each one was fetched and refused.
        assertEquals(answers.length, served.get());
    }
}
