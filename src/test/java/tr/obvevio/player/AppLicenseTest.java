/*
 * Runs AppLicense against LicenseServer, started before each test, and reads each result from a
 * queue filled by the callback. All three cases end in refusal: a forced check, review access, and
 * an unforced check whose immediate repeat sends no request.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class AppLicenseTest {
    private final BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(4);
    private AppLicense license;

    @Before
    public void setUp() throws Exception {
        LicenseServer.start();
        license = new AppLicense(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        license.close();
    }

    private boolean answer() throws InterruptedException {
        // poll waits up to 20 s; null means the callback never ran and becomes a clear failure.
        Boolean accepted = answers.poll(20, TimeUnit.SECONDS);
        if (accepted == null) throw new AssertionError("no answer");
        return accepted;
    }

    @Test
    public void forcedCheckIsRefusedByTheService() throws Exception {
        int before = LicenseServer.requests.get();
        assertTrue(license.refresh(true, answers::add));
        assertFalse(answer());
        // The forced check sends exactly one request.
        assertEquals(before + 1, LicenseServer.requests.get());
        assertFalse(license.state().known);
        assertFalse(license.state().active);
    }

    @Test
    public void reviewAccessIsSentAndRefused() throws Exception {
        assertTrue(license.activateReviewAccess("inceleme", "parola", answers::add));
        assertFalse(answer());
        // The request text must mark itself as review access.
        assertTrue(LicenseServer.lastRequest, LicenseServer.lastRequest.contains("review=true"));
        assertFalse(license.state().active);
    }

    @Test
    public void unforcedCheckWithinFifteenMinutesSendsNothing() throws Exception {
        assertTrue(license.refresh(false, answers::add));
        assertFalse(answer());
        int sent = LicenseServer.requests.get();
        // The repeat returns false, sends no request and adds no answer to the queue.
        assertFalse(license.refresh(false, answers::add));
        assertEquals(sent, LicenseServer.requests.get());
        assertTrue(answers.isEmpty());
    }
}
