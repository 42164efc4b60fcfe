// Stand-in core shared by the LibVLC and IJK player stand-ins, whose native renderers can't run
// here. It reads the stream at a URL over HTTP (an HLS playlist gives the tracks, the video size
// and the duration) and keeps a playback clock; nothing is decoded or drawn.
package standin;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike a real player, playback position is not tied to decoded media: positionMs() adds the
 * uptime since play() to the stored offset and caps it at durationMs when that is known, so a clip
 * ends once that much time passes. The video size and the tracks come only from the first
 * #EXT-X-STREAM-INF entry and the #EXT-X-MEDIA lines. A body that is not HLS leaves the size, the
 * tracks and the duration unset.
 */
public final class StreamPlayer {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** A URL that answered with another status than 200. */
    public static final class HttpStatusException extends IOException {
        public final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public static final class Track {
        public final String name;
        public final String language;

        Track(String name, String language) {
            this.name = name;
            this.language = language;
        }
    }

    public final List<Track> audio = new ArrayList<>();
    public final List<Track> subtitles = new ArrayList<>();
    public int selectedAudio = -1;
    public int selectedSubtitle = -1;
    public int width;
    public int height;
    /** 0 while unknown, as for a live playlist. */
    public long durationMs;
    public int volume = 100;
    private boolean playing;
    private long positionMs;
    private long startedAt;

    public static StreamPlayer read(String url, Map<String, String> headers) throws IOException {
        StreamPlayer stream = new StreamPlayer();
        String playlist = fetchPlaylist(url, headers);
        if (playlist == null) return stream;
        String variant = null;
        for (String line : playlist.split("\r?\n")) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                Track track = new Track(attribute(line, "NAME"), attribute(line, "LANGUAGE"));
                boolean selected = "YES".equals(attribute(line, "DEFAULT"));
                if ("AUDIO".equals(type)) {
                    if (selected) stream.selectedAudio = stream.audio.size();
                    stream.audio.add(track);
                } else if ("SUBTITLES".equals(type)) {
                    if (selected) stream.selectedSubtitle = stream.subtitles.size();
                    stream.subtitles.add(track);
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && variant == null) {
                variant = "";
                String resolution = attribute(line, "RESOLUTION");
                if (resolution != null && resolution.matches("\\d+x\\d+")) {
                    stream.width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                    stream.height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
            } else if ("".equals(variant) && !line.isEmpty() && !line.startsWith("#")) {
                variant = new URL(new URL(url), line.trim()).toString();
            }
        }
        String media = variant == null || variant.isEmpty() ? playlist : fetchPlaylist(variant, headers);
        if (media != null && media.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            for (String line : media.split("\r?\n")) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
            stream.durationMs = Math.round(seconds * 1000);
        }
        return stream;
    }

    /** The body when it is an HLS playlist, else null. */
    private static String fetchPlaylist(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() != 200) throw new HttpStatusException(connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] start = input.readNBytes(7);
                if (!Arrays.equals(start, "#EXTM3U".getBytes(StandardCharsets.US_ASCII))) return null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(start);
                input.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String attribute(String line, String name) {
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) return matcher.group(2).replace("\"", "");
        }
        return null;
    }

    public synchronized long positionMs() {
        long position = positionMs + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    /** Time left to the end, or -1 while the duration is unknown. */
    public synchronized long remainingMs() {
        return durationMs > 0 ? durationMs - positionMs() : -1;
    }

    public synchronized boolean isPlaying() {
        return playing && remainingMs() != 0;
    }

    public synchronized void play() {
        if (playing) return;
        if (remainingMs() == 0) positionMs = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
    }

    public synchronized void pause() {
        positionMs = positionMs();
        playing = false;
    }

    public synchronized void seek(long ms) {
        positionMs = Math.max(0, durationMs > 0 ? Math.min(ms, durationMs) : ms);
        startedAt = SystemClock.uptimeMillis();
    }

    public synchronized void stop() {
        playing = false;
        positionMs = 0;
    }
}
