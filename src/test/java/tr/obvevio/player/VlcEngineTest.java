/*
 * Tests VlcEngine with the same HLS playlists that IjkEngineTest uses. It covers listing and
 * switching audio and subtitle tracks, duration, whether there is a video track, seeking and
 * pausing, release making later calls silent except selectTrack, and how unnamed tracks are
 * labelled. Unlike IjkEngine, a track is chosen by a subtitle flag plus the option's id, and the
 * view passed in is a plain SurfaceView or null.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VlcEngineTest {
    @Test
    public void playsHlsMasterAndSwitchesTracks() throws Exception {
        assertTrue(VlcEngine.isAvailable());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VlcEngine engine = new VlcEngine(activity);
        // The third argument is an aspect ratio string in the same form that setAspectRatio takes
        // later.
        engine.open(Harness.media() + "hls/master.m3u8", new SurfaceView(activity), "16:9");
        Harness.until(engine::isPlaying, 5_000);

        List<VlcEngine.TrackOption> audio = engine.getTrackOptions(false);
        assertEquals(2, audio.size());
        assertEquals("Türkçe", audio.get(0).label);
        assertTrue(audio.get(0).selected);
        List<VlcEngine.TrackOption> subtitles = engine.getTrackOptions(true);
        assertEquals("Türkçe altyazı", subtitles.get(0).label);
        // At the start, the first audio track is selected and the subtitle is not.
        assertFalse(subtitles.get(0).selected);
        // selectTrack takes the subtitle flag first, then the option's id field.
        engine.selectTrack(false, audio.get(1).id);
        engine.selectTrack(true, subtitles.get(0).id);
        assertTrue(engine.getTrackOptions(false).get(1).selected);
        assertTrue(engine.getTrackOptions(true).get(0).selected);

        assertEquals(3000, engine.durationMs());
        assertTrue(engine.hasVideoTrack());
        engine.seekTo(2000);
        engine.pause();
        assertEquals(2000, engine.positionMs());
        assertFalse(engine.isPlaying());
        engine.release();
    }

    @Test
    public void callsAfterReleaseAreQuietButSelectingRefuses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VlcEngine engine = new VlcEngine(activity);
        engine.open(Harness.media() + "hls/master.m3u8", new SurfaceView(activity), "16:9");
        Harness.until(engine::isPlaying, 5_000);
        engine.release();
        // The second release and every call below must be no-ops, including setAspectRatio.
        engine.release();
        engine.seekTo(1000);
        engine.setVolume(50);
        engine.pause();
        engine.play();
        engine.setAspectRatio("4:3");
        assertFalse(engine.isPlaying());
        assertEquals(0, engine.durationMs());
        assertTrue(engine.getTrackOptions(false).isEmpty());
        // selectTrack alone refuses on a released engine, with its own IllegalStateException
        // message.
        assertEquals("VLC hazır değil", assertThrows(IllegalStateException.class, () -> engine.selectTrack(false, 0)).getMessage());
    }

    @Test
    public void unnamedTracksAreNumbered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VlcEngine engine = new VlcEngine(activity);
        // With a null view, the engine still opens and reaches playing.
        engine.open(Harness.media() + "hls/unnamed.m3u8", null, "16:9");
        Harness.until(engine::isPlaying, 5_000);
        List<String> audio = new ArrayList<>();
        for (VlcEngine.TrackOption option : engine.getTrackOptions(false)) audio.add(option.label);
        // On the same unnamed playlist where IjkEngine labels the third track "en", VlcEngine
        // numbers it "Ses 3". Every unnamed audio track here is labelled by its position.
        assertEquals(List.of("Türkçe", "Ses 2", "Ses 3"), audio);
        assertEquals("Altyazı 1", engine.getTrackOptions(true).get(0).label);
        engine.release();
    }
}
