// Stand-in for LibVLC's MediaPlayer (VLC's native libraries can't run here). play() reads the
// stream with the shared stand-in reader (standin.StreamPlayer), which gives the tracks, the
// video size and the duration; the position follows the clock. Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.Collections;
import java.util.List;

import standin.StreamPlayer;

public class MediaPlayer {
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class VideoOutput implements IVLCVout {
        public SurfaceView view;
        public boolean attached;
        public int width;
        public int height;

        @Override public void setVideoView(SurfaceView view) { this.view = view; }
        @Override public void attachViews() { attached = true; }
        @Override public void detachViews() { attached = false; }
        @Override public void setWindowSize(int width, int height) { this.width = width; this.height = height; }
    }

    private final VideoOutput vout = new VideoOutput();
    private Media media;
    private volatile StreamPlayer stream;
    private Thread reader;
    private boolean playWhenRead;
    private String aspectRatio;

    /**
     * The LibVLC instance is ignored; the user agent comes from the Media's LibVLC instead.
     */
    public MediaPlayer(ILibVLC libVlc) {
    }

    /** Any output is taken: nothing is played out here. */
    public boolean setAudioOutput(String output) {
        return true;
    }

    public void setAudioDigitalOutputEnabled(boolean enabled) {
    }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
        stream = null;
        reader = null;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** The first play() starts reading the stream; playback starts once it is read. */
    public synchronized void play() {
        if (stream != null) {
            stream.play();
            return;
        }
        playWhenRead = true;
        if (reader != null || media == null) return;
        Media source = media;
        reader = new Thread(() -> {
            try {
                StreamPlayer read = StreamPlayer.read(source.uri.toString(),
                        Collections.singletonMap("User-Agent", source.libVlc.userAgent));
                synchronized (this) {
                    if (media != source) return;
                    stream = read;
                    if (playWhenRead) read.play();
                }
            } catch (Exception error) {
                android.util.Log.e("LibVLC", "akış okunamadı: " + error.getMessage());
            }
        });
        reader.start();
    }

    public synchronized void pause() {
        playWhenRead = false;
        if (stream != null) stream.pause();
    }

    public synchronized void stop() {
        playWhenRead = false;
        if (stream != null) stream.stop();
    }

    public synchronized void release() {
        stop();
        media = null;
        stream = null;
    }

    public boolean isPlaying() {
        StreamPlayer current = stream;
        return current != null && current.isPlaying();
    }

    public long getLength() {
        StreamPlayer current = stream;
        return current == null ? -1 : current.durationMs;
    }

    public long getTime() {
        StreamPlayer current = stream;
        return current == null ? -1 : current.positionMs();
    }

    public void setTime(long time) {
        StreamPlayer current = stream;
        if (current != null) current.seek(time);
    }

    public int setVolume(int volume) {
        StreamPlayer current = stream;
        if (current == null) return -1;
        current.volume = volume;
        return 0;
    }

    public int getVideoTracksCount() {
        StreamPlayer current = stream;
        // Reports one video track whenever the stream gave a width, where LibVLC counts the
        // stream's actual video tracks.
        return current != null && current.width > 0 ? 1 : 0;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(stream == null ? null : stream.audio);
    }

    public TrackDescription[] getSpuTracks() {
        return describe(stream == null ? null : stream.subtitles);
    }

    public int getAudioTrack() {
        StreamPlayer current = stream;
        return current == null ? -1 : current.selectedAudio;
    }

    public int getSpuTrack() {
        StreamPlayer current = stream;
        return current == null ? -1 : current.selectedSubtitle;
    }

    /** -1 turns the track type off. */
    public boolean setAudioTrack(int index) {
        StreamPlayer current = stream;
        if (current == null || index < -1 || index >= current.audio.size()) return false;
        current.selectedAudio = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        StreamPlayer current = stream;
        if (current == null || index < -1 || index >= current.subtitles.size()) return false;
        current.selectedSubtitle = index;
        return true;
    }

    public void setAspectRatio(String aspect) {
        // Only stored; nothing here scales a picture with it, unlike LibVLC.
        aspectRatio = aspect;
    }

    private static TrackDescription[] describe(List<StreamPlayer.Track> tracks) {
        if (tracks == null) return null;
        TrackDescription[] out = new TrackDescription[tracks.size()];
        // Ids here are list indices and no "Disable" entry with id -1 is listed, unlike LibVLC,
        // whose ids are stream ids and whose lists usually start with Disable; setAudioTrack and
        // setSpuTrack take these indices.
        for (int i = 0; i < out.length; i++) out[i] = new TrackDescription(i, tracks.get(i).name);
        return out;
    }
}
