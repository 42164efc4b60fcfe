/*
 * Tests Media3Engine in four areas: full HLS playback to the end on a TextureView, the Host header
 * on requests, how the MIME type of the media item is chosen, and value clamping. Two private
 * static rules are also checked through reflection: when automatic fallback must stop, and which
 * error codes count as decoder failures. The playback callback appends one token per event, so a
 * regular expression can accept either order of ready and playing. The MIME, host and clamping
 * tests create engines with a null callback and call open with a null view.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Media3EngineTest {
    @Test
    public void playsLocalHlsStreamToItsEnd() throws Exception {
        // Decoders are registered before the engine is built, as in the Media3 playback test of
        // MainActivityTest.
        Harness.registerDecoders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        // The TextureView gets a SurfaceTexture so the engine has something to render onto.
        view.setSurfaceTexture(new SurfaceTexture(0));
        StringBuilder events = new StringBuilder();
        Media3Engine engine = new Media3Engine(activity, "test", null, new Media3Engine.Callback() {
            @Override public void onReady() { events.append("ready "); }
            @Override public void onError(String message, boolean stop, boolean decoder) { events.append("error "); }
            @Override public void onPlayingChanged(boolean playing) { events.append(playing ? "playing " : "stopped "); }
            @Override public void onEnded() { events.append("ended"); }
        });
        engine.open(Harness.media() + "hls/index.m3u8", view, null, false);
        // The wait ends on either the end or an error, so a failure is reported by the assertions
        // below instead of only by a timeout.
        Harness.until(() -> events.toString().contains("ended") || events.toString().contains("error"), 30_000);

        // ready and playing may arrive in either order, and ended must follow them.
        assertTrue(events.toString(), events.toString().matches("(playing ready|ready playing) .*ended.*"));
        assertFalse(events.toString().contains("error"));
        assertEquals(3000, engine.durationMs(), 100);
        assertEquals(320, engine.videoWidth());
        assertFalse(engine.getTrackOptions(androidx.media3.common.C.TRACK_TYPE_AUDIO).isEmpty());
        assertTrue(engine.hasSelectedAudioTrack());
        engine.release();
    }

    @Test
    public void requestsCarryTheGivenHostHeader() throws Exception {
        // The third argument is the Host value to send. The test waits until Harness has recorded
        // that value on a request.
        Media3Engine engine = new Media3Engine(RuntimeEnvironment.getApplication(), "test", "tv.example", null);
        engine.open(Harness.media() + "hls/index.m3u8", null, null, false);
        Harness.until(() -> "tv.example".equals(Harness.lastHost), 10_000);
        engine.release();
    }

    /**
     * Calls a private static one-argument method by name. setAccessible allows the call, and the
     * receiver is null because the method is static.
     */
    private static Object rule(String name, Class<?> type, Object argument) throws Exception {
        Method method = Media3Engine.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /**
     * Builds an HTTP status exception for the given code, with empty headers and body and a
     * loopback DataSpec.
     */
    private static HttpDataSource.InvalidResponseCodeException status(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, null, null, Collections.emptyMap(),
                new DataSpec(Uri.parse("http://127.0.0.1/")), new byte[0]);
    }

    @Test
    public void mimeTypeComesFromPathThenHint() throws Exception {
        Media3Engine engine = new Media3Engine(RuntimeEnvironment.getApplication(), "test", null, null);
        // Each row is path, hint and expected MIME. The path extension counts case-insensitively
        // and ignores the query, so "live?f=a.m3u8" gives null. A trimmed, case-insensitive hint
        // overrides the extension, so "a.ts" with "hls" gives M3U8. A path without a known
        // extension and no hint leaves the MIME null.
        String[][] cases = {
            {"a.m3u8", null, MimeTypes.APPLICATION_M3U8}, {"A.M3U8", null, MimeTypes.APPLICATION_M3U8},
            {"a.m3u8?token=1", null, MimeTypes.APPLICATION_M3U8}, {"live?f=a.m3u8", null, null},
            {"a.mpd", null, MimeTypes.APPLICATION_MPD}, {"a.mp4", null, MimeTypes.VIDEO_MP4},
            {"a.ts", null, MimeTypes.VIDEO_MP2T}, {"a.ts", "hls", MimeTypes.APPLICATION_M3U8},
            {"live", " MPD ", MimeTypes.APPLICATION_MPD}, {"live", "mpegts", MimeTypes.VIDEO_MP2T}, {"live", null, null},
        };
        for (String[] c : cases) {
            // The same engine is reopened for every row, and only the MIME type of the current
            // media item is read, not playback.
            engine.open("http://127.0.0.1:9/" + c[0], null, c[1], false);
            assertEquals(c[0] + " " + c[1], c[2], Harness.player(engine).getCurrentMediaItem().localConfiguration.mimeType);
        }
        engine.release();
    }

    @Test
    public void fallbackStopsOnlyFor401403And429WithinTenCauses() throws Exception {
        // Statuses 403, 401 and 429 stop fallback whether thrown directly, wrapped in a
        // PlaybackException, or nested two causes deep.
        assertEquals(true, rule("shouldStopAutomaticFallback", Throwable.class, status(403)));
        assertEquals(true, rule("shouldStopAutomaticFallback", Throwable.class,
                new PlaybackException("x", status(401), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        assertEquals(true, rule("shouldStopAutomaticFallback", Throwable.class,
                new RuntimeException(new IOException(status(429)))));
        assertEquals(false, rule("shouldStopAutomaticFallback", Throwable.class, new RuntimeException(status(404))));
        // The same 403 wrapped ten times is not found, so the search through causes is bounded.
        // 404 and null both return false.
        Throwable deep = status(403);
        for (int i = 0; i < 10; i++) deep = new RuntimeException(deep);
        assertEquals(false, rule("shouldStopAutomaticFallback", Throwable.class, deep));
        assertEquals(false, rule("shouldStopAutomaticFallback", Throwable.class, null));
    }

    @Test
    public void decoderFailuresAreCodes4000To5999() throws Exception {
        // The boundaries show the decoder range is inclusive: 3999 and 6000 are outside, while
        // 4000 and 5999 are inside.
        int[][] cases = {{3999, 0}, {4000, 1}, {5999, 1}, {6000, 0}};
        for (int[] c : cases) {
            assertEquals(c[0] + "", c[1] == 1, rule("isDecoderFailure", PlaybackException.class, new PlaybackException("x", null, c[0])));
        }
    }

    @Test
    public void volumeAndTimesAreClamped() throws Exception {
        Media3Engine engine = new Media3Engine(RuntimeEnvironment.getApplication(), "test", null, null);
        // setVolume takes a percentage clamped to 0..100 and sets the player volume to
        // percent/100. For example, 150 gives 1.0 and -5 gives 0.
        int[][] cases = {{150, 100}, {-5, 0}, {50, 50}};
        for (int[] c : cases) {
            engine.setVolume(c[0]);
            assertEquals(c[1] / 100f, Harness.player(engine).getVolume(), 0.001f);
        }
        // With nothing opened, a negative seek does not throw, and duration and position both read
        // 0.
        engine.seekTo(-500);
        assertEquals(0, engine.durationMs());
        assertEquals(0, engine.positionMs());
        engine.release();
    }
}
