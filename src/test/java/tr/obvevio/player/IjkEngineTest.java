/*
 * Exercises IjkEngine against media served through Harness: it opens an HLS master playlist onto a
 * proxied surface, reads and switches audio and subtitle tracks, seeks, pauses and runs to
 * completion. Events records each callback as a space-separated token, so one string comparison
 * checks both which callbacks fired and their order. The other tests check three things: open
 * refuses unusable surfaces and blank addresses, calls after release stay silent except
 * selectTrack, and an HTTP 404 reaches onError. The last test checks how tracks without names are
 * labelled.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IjkEngineTest {
    /** Robolectric's SurfaceView holder has no Surface, so the tests hand in one that has. */
    static SurfaceHolder holder(Surface surface) {
        // The proxy answers getSurface with the given Surface and returns null for every other
        // method. The engine may therefore rely only on getSurface, because a holder method with a
        // primitive return type would throw NullPointerException when the null is unboxed.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null);
    }

    static final class Events implements IjkEngine.Callback {
        /**
         * Each callback appends one token followed by a space. For example, onPrepared and then a
         * 320 by 240 size change give "prepared 320x240 ".
         */
        final StringBuilder log = new StringBuilder();
        @Override public void onPrepared() { log.append("prepared "); }
        @Override public void onVideoSizeChanged(int width, int height) { log.append(width).append('x').append(height).append(' '); }
        @Override public void onCompletion() { log.append("completed "); }
        @Override public void onError(String message) { log.append(message).append(' '); }
    }

    @Test
    public void playsHlsMasterAndSwitchesTracks() throws Exception {
        assertTrue(IjkEngine.isAvailable());
        IjkEngine engine = new IjkEngine();
        Events events = new Events();
        engine.open(Harness.media() + "hls/master.m3u8", holder(new Surface(new SurfaceTexture(0))), null, false, events);
        Harness.until(engine::isPlaying, 5_000);
        // An exact match here proves onPrepared came before the single size change and that no
        // error or completion had fired by the time playback started.
        assertEquals("prepared 320x240 ", events.log.toString());

        // The boolean picks the list: false gives audio options and true gives subtitle options,
        // as the labels asserted below show.
        List<IjkEngine.TrackOption> audio = engine.getTrackOptions(false);
        assertEquals(2, audio.size());
        assertEquals("Türkçe", audio.get(0).label);
        assertTrue(audio.get(0).selected);
        List<IjkEngine.TrackOption> subtitles = engine.getTrackOptions(true);
        assertEquals("Türkçe altyazı", subtitles.get(0).label);
        // selectTrack takes the option's index field, not its position in the returned list. The
        // next asserts re-read the options to see the new selection.
        engine.selectTrack(audio.get(1).index, true);
        engine.selectTrack(subtitles.get(0).index, true);
        assertTrue(engine.getTrackOptions(false).get(1).selected);
        assertTrue(engine.getTrackOptions(true).get(0).selected);

        assertEquals(3000, engine.getDuration());
        // The fixture lasts 3000 ms, and reading the position right after pause must give the seek
        // target exactly.
        engine.seekTo(2000);
        engine.pause();
        assertEquals(2000, engine.getCurrentPosition());
        assertFalse(engine.isPlaying());
        engine.start();
        Harness.until(() -> events.log.toString().endsWith("completed "), 5_000);
        engine.release();
    }

    @Test
    public void refusesUnusableSurfacesAndEmptyAddresses() throws Exception {
        IjkEngine engine = new IjkEngine();
        Surface released = new Surface(new SurfaceTexture(0));
        released.release();
        // The three unusable cases are no holder, a holder whose surface is null, and a holder
        // whose surface has been released. Each must fail with the same IllegalStateException
        // message.
        for (SurfaceHolder unusable : new SurfaceHolder[] {null, holder(null), holder(released)}) {
            assertEquals("IJK yüzeyi hazır değil", assertThrows(IllegalStateException.class,
                    () -> engine.open(Harness.media() + "hls/master.m3u8", unusable, null, false, new Events())).getMessage());
        }
        SurfaceHolder usable = holder(new Surface(new SurfaceTexture(0)));
        // The surface here is usable, so the IllegalArgumentException can only come from the blank
        // address.
        assertThrows(IllegalArgumentException.class, () -> engine.open(" ", usable, null, false, new Events()));
    }

    @Test
    public void callsAfterReleaseAreQuietButSelectingRefuses() throws Exception {
        IjkEngine engine = new IjkEngine();
        SurfaceHolder usable = holder(new Surface(new SurfaceTexture(0)));
        engine.open(Harness.media() + "hls/master.m3u8", usable, null, false, new Events());
        Harness.until(engine::isPlaying, 5_000);
        engine.release();
        // A second release must not throw. Every control call below must also be a no-op on a
        // released engine.
        engine.release();
        engine.start();
        engine.pause();
        engine.seekTo(1000);
        engine.setVolume(0.5f, 0.5f);
        engine.attachView(usable);
        assertFalse(engine.isPlaying());
        assertEquals(0, engine.getDuration());
        assertTrue(engine.getTrackOptions(false).isEmpty());
        // Unlike the quiet calls above, selectTrack refuses after release with its own
        // IllegalStateException message.
        assertEquals("IJK hazır değil", assertThrows(IllegalStateException.class, () -> engine.selectTrack(0, true)).getMessage());
    }

    @Test
    public void anHttpErrorReachesTheCallback() throws Exception {
        IjkEngine engine = new IjkEngine();
        Events events = new Events();
        engine.open(Harness.media() + "status/404", holder(new Surface(new SurfaceTexture(0))), null, false, events);
        Harness.until(() -> events.log.length() > 0, 5_000);
        // The error message passed to the callback carries the 404 status returned for the
        // status/404 path.
        assertEquals("IJK oynatma hatası 1/404 ", events.log.toString());
        engine.release();
    }

    @Test
    public void unnamedTracksTakeTheLanguageOrANumber() throws Exception {
        IjkEngine engine = new IjkEngine();
        engine.open(Harness.media() + "hls/unnamed.m3u8", holder(new Surface(new SurfaceTexture(0))), null, false, new Events());
        Harness.until(engine::isPlaying, 5_000);
        List<String> audio = new ArrayList<>();
        for (IjkEngine.TrackOption option : engine.getTrackOptions(false)) audio.add(option.label);
        // An unnamed audio track takes its language code ("en") when it has one and otherwise a
        // number from its position, so the second track becomes "Ses 2".
        assertEquals(List.of("Türkçe", "Ses 2", "en"), audio);
        assertEquals("Altyazı 1", engine.getTrackOptions(true).get(0).label);
        // The subtitle is labelled "Altyazı 1" while its engine index is 3, so the label number
        // counts within the subtitle list, not the engine's index.
        assertEquals(3, engine.getTrackOptions(true).get(0).index);
        engine.release();
    }
}
