package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Media3EngineTest {
    @Test
    public void playsLocalHlsStreamToItsEnd() throws Exception {
        Harness.registerDecoders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        view.setSurfaceTexture(new SurfaceTexture(0));
        StringBuilder events = new StringBuilder();
        Media3Engine engine = new Media3Engine(activity, "test", null, new Media3Engine.Callback() {
            @Override public void onReady() { events.append("ready "); }
            @Override public void onError(String message, boolean stop, boolean decoder) { events.append("error "); }
            @Override public void onPlayingChanged(boolean playing) { events.append(playing ? "playing " : "stopped "); }
            @Override public void onEnded() { events.append("ended"); }
        });
        engine.open(Harness.media() + "hls/index.m3u8", view, null, false);
        Harness.until(() -> events.toString().contains("ended") || events.toString().contains("error"), 30_000);

        assertTrue(events.toString(), events.toString().matches("(playing ready|ready playing) .*ended.*"));
        assertFalse(events.toString().contains("error"));
        assertEquals(3000, engine.durationMs(), 100);
        assertEquals(320, engine.videoWidth());
        assertFalse(engine.getTrackOptions(androidx.media3.common.C.TRACK_TYPE_AUDIO).isEmpty());
        assertTrue(engine.hasSelectedAudioTrack());
        engine.release();
    }
}
