/*
 * Static helpers for the tests: a local HTTP server that serves the test media, a dump of the
 * texts an activity shows, reflective access to Media3Engine's ExoPlayer, a loop that advances
 * Robolectric's main looper, and shadow decoders so ExoPlayer finds H.264 and AAC decoders.
 * media() starts its server once and gives every caller the same base URL. registerDecoders clears
 * Media3's decoder cache first, so lookups made before the new codecs are not reused.
 */
package tr.obvevio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What the tests share: the test media served from 127.0.0.1, stood-in decoders, the clock. */
final class Harness {
    /**
     * Set once by media(); being synchronized, media() never starts a second server.
     */
    private static String base;
    /** The Host header of the last request that the test media server took. */
    static volatile String lastHost;

    /** The base URL of src/test/resources/media over HTTP; status/N answers N, a missing file 404. */
    static synchronized String media() throws Exception {
        if (base != null) return base;
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastHost = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            // A path such as /status/503 answers 503 with no body. Any other path is read from
            // /media plus the path on the classpath, and a missing file answers 404.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // The resource is opened only for status 200, so a null stream covers both a missing
            // file and a chosen status.
            try (InputStream file = status == 200 ? Harness.class.getResourceAsStream("/media" + path) : null) {
                if (file == null) {
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(status == 200 ? 404 : status, -1);
                } else {
                    byte[] body = file.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                }
            }
            // Closes the exchange in both branches.
            exchange.close();
        });
        server.start();
        return base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every text on the activity's screen, one a line. */
    static String screen(Activity activity) {
        // Texts come depth-first, each parent before its children. Buttons and fields count
        // because they are TextViews; a field adds its typed text, not its hint.
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The engine's ExoPlayer, to see what the engine set on it. */
    static ExoPlayer player(Media3Engine engine) throws Exception {
        // Media3Engine keeps the player in a private field named player, so it is read by
        // reflection.
        Field field = Media3Engine.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(engine);
    }

    /** Runs the main looper on the clock until done, for at most wallMs of real time. */
    static void until(BooleanSupplier done, long wallMs) throws InterruptedException {
        // Each turn advances the main looper's clock by 10 ms, then sleeps 1 ms of real time so
        // that other threads can progress. Only real time, not looper time, ends the wait with a
        // failure.
        long end = System.currentTimeMillis() + wallMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /** The device's decoders, stood in through Robolectric's shadows (BUILD-NOTES.md). */
    static void registerDecoders() {
        // Clears Media3's cached decoder lists so the codecs registered below are found.
        MediaCodecUtil.clearDecoderInfoCache();
        // Baseline through High profiles, each at level 5.1, are declared for the H.264 decoder.
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(false)
                .setProfileLevels(levels)
                .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
            .build());
        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(false).build())
            .build());
        // video "decoder": output = input bytes; audio "decoder": 1024 stereo 16-bit PCM frames per AAC frame
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        // Buffers of 65,536 bytes. Moving the position to the limit marks the whole input as
        // consumed.
        ShadowMediaCodec.CodecConfig pcm = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[1024 * 2 * 2]);
        });
        // Each decoder is registered under both its codec name and its MIME type, so a lookup by
        // either finds it.
        ShadowMediaCodec.addDecoder("fake.avc.decoder", copy);
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("fake.aac.decoder", pcm);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", pcm);
    }

    private Harness() {
    }
}
