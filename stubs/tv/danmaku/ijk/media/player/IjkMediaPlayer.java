// Stand-in for the IJK player, a native renderer that can't be had here. prepareAsync reads the
// stream off the calling thread with the shared stand-in reader (standin.StreamPlayer), which
// gives the tracks, the video size and the duration; the position follows the clock, and the
// listeners are called on the main thread. Nothing is decoded or drawn.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.Map;

import standin.StreamPlayer;

public class IjkMediaPlayer implements IMediaPlayer {
    /** Android's MediaPlayer codes: an unknown error, and an I/O error with no HTTP status. */
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::checkCompletion;
    private String url;
    private Map<String, String> headers;
    private volatile StreamPlayer stream;
    private boolean released;
    private SurfaceHolder display;
    private OnPreparedListener onPrepared;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnCompletionListener onCompletion;
    private OnInfoListener onInfo;
    private OnErrorListener onError;

    public IjkMediaPlayer() {
    }

    /** There are no native libraries to load; a null loader is accepted. */
    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    public static void native_profileBegin(String library) {
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * Ignored here, whereas IJK keeps the screen on through the display's surface holder while
     * playing.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    /**
     * The holder is only kept and nothing is drawn to it, whereas IJK renders the video onto this
     * surface.
     */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    /** The options tune FFmpeg's reader and decoders, which aren't here. */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) { onPrepared = listener; }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { onVideoSizeChanged = listener; }
    public void setOnCompletionListener(OnCompletionListener listener) { onCompletion = listener; }
    public void setOnInfoListener(OnInfoListener listener) { onInfo = listener; }
    public void setOnErrorListener(OnErrorListener listener) { onError = listener; }

    public void setDataSource(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void prepareAsync() {
        if (url == null) throw new IllegalStateException("setDataSource çağrılmadı");
        String source = url;
        new Thread(() -> {
            try {
                StreamPlayer read = StreamPlayer.read(source, headers);
                main.post(() -> {
                    if (released || !source.equals(url)) return;
                    stream = read;
                    if (onPrepared != null) onPrepared.onPrepared(this);
                    if (onVideoSizeChanged != null && read.width > 0) {
                        onVideoSizeChanged.onVideoSizeChanged(this, read.width, read.height, 1, 1);
                    }
                });
            } catch (Exception error) {
                int extra = error instanceof StreamPlayer.HttpStatusException
                        ? ((StreamPlayer.HttpStatusException) error).status : MEDIA_ERROR_IO;
                main.post(() -> {
                    if (!released && onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, extra);
                });
            }
        }).start();
    }

    public void start() {
        if (stream == null) return;
        stream.play();
        scheduleCompletion();
    }

    public void pause() {
        if (stream != null) stream.pause();
        main.removeCallbacks(completion);
    }

    public void stop() {
        if (stream != null) stream.stop();
        main.removeCallbacks(completion);
    }

    public void release() {
        released = true;
        stop();
        stream = null;
        display = null;
    }

    public boolean isPlaying() {
        return stream != null && stream.isPlaying();
    }

    public int getVideoWidth() {
        return stream == null ? 0 : stream.width;
    }

    public int getVideoHeight() {
        return stream == null ? 0 : stream.height;
    }

    public long getDuration() {
        return stream == null ? 0 : stream.durationMs;
    }

    public long getCurrentPosition() {
        return stream == null ? 0 : stream.positionMs();
    }

    public void seekTo(long milliseconds) {
        if (stream == null) return;
        stream.seek(milliseconds);
        if (stream.isPlaying()) scheduleCompletion();
    }

    public void setVolume(float left, float right) {
        // Only the louder channel is stored as a percentage and no sound comes out, whereas IJK
        // sets the output volume.
        if (stream != null) stream.volume = Math.round(Math.max(left, right) * 100);
    }

    /** Audio tracks first, then subtitles; an index points into this array. */
    public IjkTrackInfo[] getTrackInfo() {
        StreamPlayer current = stream;
        if (current == null) return null;
        // No video track is listed here, whereas IJK also reports the video streams it found.
        IjkTrackInfo[] out = new IjkTrackInfo[current.audio.size() + current.subtitles.size()];
        for (int i = 0; i < current.audio.size(); i++) {
            StreamPlayer.Track track = current.audio.get(i);
            out[i] = new IjkTrackInfo(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO, track.name, track.language,
                    i == current.selectedAudio);
        }
        for (int i = 0; i < current.subtitles.size(); i++) {
            StreamPlayer.Track track = current.subtitles.get(i);
            out[current.audio.size() + i] = new IjkTrackInfo(IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, track.name,
                    track.language, i == current.selectedSubtitle);
        }
        return out;
    }

    public void selectTrack(int index) {
        setTrack(index, true);
    }

    public void deselectTrack(int index) {
        setTrack(index, false);
    }

    private void setTrack(int index, boolean select) {
        StreamPlayer current = stream;
        // Only the recorded choice changes here, whereas IJK switches the stream it plays.
        if (current == null || index < 0) return;
        if (index < current.audio.size()) {
            if (select) current.selectedAudio = index;
            else if (current.selectedAudio == index) current.selectedAudio = -1;
        } else if (index - current.audio.size() < current.subtitles.size()) {
            int subtitle = index - current.audio.size();
            if (select) current.selectedSubtitle = subtitle;
            else if (current.selectedSubtitle == subtitle) current.selectedSubtitle = -1;
        }
    }

    private void scheduleCompletion() {
        main.removeCallbacks(completion);
        long remaining = stream.remainingMs();
        if (remaining >= 0) main.postDelayed(completion, remaining);
    }

    private void checkCompletion() {
        if (released || stream == null) return;
        if (stream.remainingMs() == 0) {
            if (onCompletion != null) onCompletion.onCompletion(this);
        } else if (stream.isPlaying()) {
            scheduleCompletion();
        }
    }
}
