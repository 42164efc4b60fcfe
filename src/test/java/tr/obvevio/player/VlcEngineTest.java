package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;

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
        engine.open(Harness.media() + "hls/master.m3u8", new SurfaceView(activity), "16:9");
        Harness.until(engine::isPlaying, 5_000);

        List<VlcEngine.TrackOption> audio = engine.getTrackOptions(false);
        assertEquals(2, audio.size());
        assertEquals("Türkçe", audio.get(0).label);
        assertTrue(audio.get(0).selected);
        List<VlcEngine.TrackOption> subtitles = engine.getTrackOptions(true);
        assertEquals("Türkçe altyazı", subtitles.get(0).label);
        assertFalse(subtitles.get(0).selected);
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
}
