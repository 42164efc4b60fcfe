/*
 * Drives LibVLC playback through reflection only, so every library class and method is looked up
 * by name at call time. open() first releases any earlier session. It then builds a LibVLC
 * instance, a media player and a media item, stores them in the shared fields, attaches the
 * SurfaceView and starts playback. The control and query methods act on the stored player. While
 * no player is held, most of them do nothing or return 0, false or an empty list. release()
 * detaches the view, frees the objects and clears every field, so open() can run again.
 */
package tr.obvevio.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * LibVLC'ye derleme zamanı bağımlılığı kurmadan, yalnızca yansıma (reflection)
 * ile erişen oynatıcı köprüsü.
 */
final class VlcEngine {
    private static final String TAG = "ObveVioVLC";
    private static final String LIB_VLC = "org.videolan.libvlc.LibVLC";
    private static final String MEDIA_PLAYER = "org.videolan.libvlc.MediaPlayer";
    private static final String MEDIA = "org.videolan.libvlc.Media";
    /**
     * The interface names are needed as exact parameter types for getConstructor and getMethod,
     * because reflective lookup matches declared parameter types, not subtypes.
     */
    private static final String I_LIB_VLC = "org.videolan.libvlc.interfaces.ILibVLC";
    private static final String I_VLC_VOUT = "org.videolan.libvlc.interfaces.IVLCVout";
    private static final String I_MEDIA = "org.videolan.libvlc.interfaces.IMedia";

    /**
     * The application context is used when one exists, so the engine keeps no reference to the
     * Context it was given.
     */
    private final Context context;
    private Object libVlc;
    private Object mediaPlayer;
    private Object media;
    /**
     * IVLCVout taken from the player; it is non-null only after a successful open and before
     * release, and attachView does nothing while it is null.
     */
    private Object videoOutput;
    /**
     * attachView checks this to detach the previous views before binding a new SurfaceView.
     */
    private SurfaceView attachedView;
    /**
     * Kept across sessions and re-applied on every attach, so a ratio set before or between opens
     * still takes effect.
     */
    private String aspectRatio = "16:9";

    VlcEngine(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    static boolean isAvailable() {
        try {
            // Yalnız VLC sınıflarının yüklenebildiğine bakılır.
            Class.forName(LIB_VLC);
            Class.forName(MEDIA_PLAYER);
            Class.forName(MEDIA);
            Log.i(TAG, "VLC sınıfları hazır");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "VLC sınıfı başlatılamadı: " + t.getClass().getName() + " · " + t.getMessage());
            return false;
        }
    }

    void open(String url, SurfaceView view, String initialAspectRatio) throws Exception {
        // Clearing the old session first leaves the fields null while new objects are built, which
        // the catch block relies on to see whether they were committed.
        release();
        Object newLibVlc = null, newPlayer = null, newMedia = null;
        try {
            Class<?> libVlcCls = Class.forName(LIB_VLC);
            Class<?> libVlcIfaceCls = Class.forName(I_LIB_VLC);
            Class<?> playerCls = Class.forName(MEDIA_PLAYER);
            Class<?> mediaCls = Class.forName(MEDIA);

            // LibVLC is built with an option list when the constructor allows it, otherwise with
            // the bare constructor.
            newLibVlc = createLibVlc(libVlcCls);
            Constructor<?> playerCtor = playerCls.getConstructor(libVlcIfaceCls);
            newPlayer = playerCtor.newInstance(newLibVlc);
            // The audio output is chosen on the player before any media is set.
            configureAudioOutput(newPlayer);
            String userAgent = systemUserAgent();
            // Skipped without error if the method does not exist; the second argument is a fixed
            // name.
            invokeIfPresent(newLibVlc, "setUserAgent", new Class[]{String.class, String.class},
                    new Object[]{userAgent, "ObveVio Player"});

            Constructor<?> mediaCtor = mediaCls.getConstructor(libVlcIfaceCls, Uri.class);
            newMedia = mediaCtor.newInstance(newLibVlc, Uri.parse(url));
            Method addOption = mediaCls.getMethod("addOption", String.class);
            // These options apply to this media item only; the caching values are in milliseconds.
            addOption.invoke(newMedia, "--live-caching=300");
            addOption.invoke(newMedia, "--network-caching=1000");
            addOption.invoke(newMedia, "--file-caching=1000");
            addOption.invoke(newMedia, ":http-user-agent=" + userAgent);
            // Hardware decoding is requested with the second flag false; if the method is missing,
            // the call is ignored.
            invokeIfPresent(newMedia, "setHWDecoderEnabled",
                    new Class[]{boolean.class, boolean.class}, new Object[]{true, false});

            Method setMedia = playerCls.getMethod("setMedia", Class.forName(I_MEDIA));
            setMedia.invoke(newPlayer, newMedia);
            Object vout = playerCls.getMethod("getVLCVout").invoke(newPlayer);
            // The fields are committed only once all objects exist, so after this point a failure
            // is cleaned up by release() instead of the local release calls.
            this.libVlc = newLibVlc;
            this.mediaPlayer = newPlayer;
            this.media = newMedia;
            this.videoOutput = vout;
            attachView(view);
            playerCls.getMethod("play").invoke(newPlayer);
            // Only the host and scheme are logged, so the path and query of the URL do not reach
            // the log.
            Uri parsed = Uri.parse(url);
            Log.i(TAG, "VLC akışı başlatıldı: host=" + parsed.getHost() + " scheme=" + parsed.getScheme());
        } catch (Throwable t) {
            Log.e(TAG, "VLC akışı başlatılamadı", t);
            // release() frees only the fields; while they are still unset, the new objects are
            // freed here.
            if (libVlc == null) {
                invokeQuietly(newPlayer, "release");
                invokeQuietly(newMedia, "release");
                invokeQuietly(newLibVlc, "release");
            }
            release();
            // The unwrapped cause is rethrown, so callers see the library's own exception instead
            // of InvocationTargetException.
            throw asException(t);
        }
    }

    void attachView(SurfaceView view) throws Exception {
        if (view == null || videoOutput == null) return;
        Class<?> voutCls = Class.forName(I_VLC_VOUT);
        // When rebinding, the old views must be detached before setVideoView and attachViews are
        // called again.
        if (attachedView != null) {
            voutCls.getMethod("detachViews").invoke(videoOutput);
        }
        voutCls.getMethod("setVideoView", SurfaceView.class).invoke(videoOutput, view);
        voutCls.getMethod("attachViews").invoke(videoOutput);
        int width = view.getWidth();
        int height = view.getHeight();
        // Görünümün boyutu biliniyorsa her bağlanmada pencere boyutu atanır.
        if (width > 0 && height > 0) {
            invokeIfPresent(videoOutput, "setWindowSize",
                    new Class[]{int.class, int.class}, new Object[]{width, height});
        }
        // The stored ratio is re-applied after each attach, so the new surface uses the current
        // setting.
        invokeIfPresent(mediaPlayer, "setAspectRatio",
                new Class[]{String.class}, new Object[]{aspectRatio});
        attachedView = view;
    }

    List<TrackOption> getTrackOptions(boolean subtitle) {
        List<TrackOption> out = new ArrayList<>();
        if (mediaPlayer == null) return out;
        try {
            // A subtitle request reads the SPU methods, otherwise the audio ones; the track array
            // has a type unknown at compile time, so java.lang.reflect.Array reads it.
            Object tracks = invokeNoArgs(mediaPlayer, subtitle ? "getSpuTracks" : "getAudioTracks");
            // A non-numeric result gives -1, so in that case no option is marked selected unless a
            // track also reports -1.
            int selected = asInt(invokeNoArgs(mediaPlayer, subtitle ? "getSpuTrack" : "getAudioTrack"));
            int len = tracks == null ? 0 : Array.getLength(tracks);
            for (int i = 0; i < len; i++) {
                Object track = Array.get(tracks, i);
                int id = readTrackInt(track, "getId", "id");
                String name = readTrackString(track, "getName", "name");
                if (name == null || name.trim().isEmpty()) {
                    // Unnamed tracks get a 1-based label, so the third unnamed audio track becomes
                    // "Ses 3".
                    name = (subtitle ? "Altyazı " : "Ses ") + (i + 1);
                }
                out.add(new TrackOption(name, id, id == selected));
            }
        } catch (Throwable t) {
            Log.w(TAG, "Parça listesi alınamadı", t);
        }
        return out;
    }

    /**
     * Unlike the other controls, this throws when no player is held, so a track choice is never
     * silently lost.
     */
    void selectTrack(boolean subtitle, int id) throws Exception {
        if (mediaPlayer == null) throw new IllegalStateException("VLC hazır değil");
        mediaPlayer.getClass().getMethod(subtitle ? "setSpuTrack" : "setAudioTrack", int.class)
                .invoke(mediaPlayer, id);
    }

    void setAspectRatio(String ratio) {
        aspectRatio = ratio;
        invokeIfPresent(mediaPlayer, "setAspectRatio", new Class[]{String.class}, new Object[]{aspectRatio});
    }

    boolean isPlaying() {
        // With no player, invokeNoArgs returns null and the result is false.
        try { return Boolean.TRUE.equals(invokeNoArgs(mediaPlayer, "isPlaying")); }
        catch (Throwable ignore) { return false; }
    }

    boolean hasVideoTrack() {
        try {
            Object value = invokeNoArgs(mediaPlayer, "getVideoTracksCount");
            return value instanceof Number && ((Number) value).intValue() > 0;
        } catch (Throwable t) {
            Log.w(TAG, "Video parçası bilgisi alınamadı", t);
            return false;
        }
    }

    int durationMs() {
        try {
            Object value = invokeNoArgs(mediaPlayer, "getLength");
            if (!(value instanceof Number)) return 0;
            long len = ((Number) value).longValue();
            // Zero or negative lengths become 0, and larger values are capped at
            // Integer.MAX_VALUE; for example, 3,000,000,000 ms returns 2,147,483,647.
            return len <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, len);
        } catch (Throwable ignore) {
            return 0;
        }
    }

    int positionMs() {
        try {
            Object value = invokeNoArgs(mediaPlayer, "getTime");
            if (!(value instanceof Number)) return 0;
            long time = ((Number) value).longValue();
            // Uses the same clamping as durationMs, so a negative time reads as 0.
            return time <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, time);
        } catch (Throwable ignore) {
            return 0;
        }
    }

    void seekTo(int ms) throws Exception {
        if (mediaPlayer == null) return;
        // A negative position is clamped to 0 and widened to long to match setTime(long).
        mediaPlayer.getClass().getMethod("setTime", long.class)
                .invoke(mediaPlayer, (long) Math.max(0, ms));
    }

    void setVolume(int percent) throws Exception {
        if (mediaPlayer == null) return;
        // The percent is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        mediaPlayer.getClass().getMethod("setVolume", int.class)
                .invoke(mediaPlayer, Math.max(0, Math.min(100, percent)));
    }

    void pause() throws Exception {
        if (mediaPlayer != null) mediaPlayer.getClass().getMethod("pause").invoke(mediaPlayer);
    }

    void play() throws Exception {
        if (mediaPlayer != null) mediaPlayer.getClass().getMethod("play").invoke(mediaPlayer);
    }

    void release() {
        if (videoOutput != null) {
            try {
                Class<?> voutCls = Class.forName(I_VLC_VOUT);
                voutCls.getMethod("detachViews").invoke(videoOutput);
            } catch (Throwable ignore) {}
        }
        // Each call swallows its own failure, so one failing step does not stop the rest of the
        // cleanup.
        invokeQuietly(mediaPlayer, "stop");
        invokeQuietly(mediaPlayer, "release");
        invokeQuietly(media, "release");
        invokeQuietly(libVlc, "release");
        // The fields are cleared only after the release calls, which still need the objects.
        attachedView = null;
        videoOutput = null;
        media = null;
        mediaPlayer = null;
        libVlc = null;
    }

    private Object invokeNoArgs(Object target, String name) throws Exception {
        // A null target yields null instead of an exception, and the getters depend on that to
        // return their defaults.
        if (target == null) return null;
        return target.getClass().getMethod(name).invoke(target);
    }

    private int readTrackInt(Object track, String method, String field) {
        try {
            // The getter is tried first, then a public field of the same value; -1 is returned if
            // both fail or the getter gives a non-number.
            Object value = invokeNoArgs(track, method);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignore) {}
        try {
            return track.getClass().getField(field).getInt(track);
        } catch (Throwable ignore) {
            return -1;
        }
    }

    private String readTrackString(Object track, String method, String field) {
        try {
            // A non-null getter result is stringified; otherwise the public field is read, and
            // null is returned if neither works.
            Object value = invokeNoArgs(track, method);
            if (value != null) return String.valueOf(value);
        } catch (Throwable ignore) {}
        try {
            Object value = track.getClass().getField(field).get(track);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignore) {
            return null;
        }
    }

    private int asInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    private Object createLibVlc(Class<?> libVlcCls) throws Exception {
        List<String> vlcOptions = new ArrayList<>();
        vlcOptions.add("--input-fast-seek");
        vlcOptions.add("--http-reconnect");
        vlcOptions.add("--repeat");
        vlcOptions.add("--aout=opensles");
        vlcOptions.add("--audio-time-stretch");
        vlcOptions.add("--avcodec-skip-frame");
        vlcOptions.add("--avcodec-skip-idct");
        vlcOptions.add("--no-ts-trust-pcr");
        vlcOptions.add("--ts-seek-percent");
        vlcOptions.add("--no-ts-cc-check");
        vlcOptions.add("--avcodec-hw=any");
        // The Context-plus-List constructor is tried first, so the options above are dropped only
        // when it does not exist.
        try {
            Constructor<?> libVlcCtor = libVlcCls.getConstructor(Context.class, List.class);
            return libVlcCtor.newInstance(context, vlcOptions);
        } catch (NoSuchMethodException ignore) {
            // Seçenek listesi almayan sürümler için yalın kurucu
            return libVlcCls.getConstructor(Context.class).newInstance(context);
        }
    }

    private void invokeIfPresent(Object target, String name, Class<?>[] types, Object[] args) {
        try {
            // Every failure is ignored, including a missing method and an exception thrown by the
            // method itself.
            if (target != null) target.getClass().getMethod(name, types).invoke(target, args);
        } catch (Throwable ignore) {}
    }

    private String systemUserAgent() {
        // The platform http.agent property is used when it is non-blank, trimmed, and the same
        // value goes to LibVLC and the media option.
        String ua = System.getProperty("http.agent");
        if (ua == null || ua.trim().isEmpty()) {
            ua = "ObveVioPlayer/1.4.33 Android";
        }
        return ua.trim();
    }

    private void configureAudioOutput(Object player) {
        if (player == null) return;
        // Ses çıkışları sırayla denenir; başarılı olan ya da boole döndürmeyen ilk çağrıda durulur.
        String[] outputs = {"opensles", "android_audiotrack", "audiotrack"};
        for (String output : outputs) {
            try {
                Object applied = player.getClass().getMethod("setAudioOutput", String.class).invoke(player, output);
                // For example, if "opensles" returns false and "android_audiotrack" returns true,
                // "audiotrack" is never tried; a void method returns null, which also stops the
                // loop.
                if (!(applied instanceof Boolean) || Boolean.TRUE.equals(applied)) break;
            } catch (Throwable ignore) {}
        }
        // Digital output is turned off after the output is chosen, and the call is ignored where
        // it is unsupported.
        invokeIfPresent(player, "setAudioDigitalOutputEnabled",
                new Class[]{boolean.class}, new Object[]{false});
    }

    private void invokeQuietly(Object target, String name) {
        try {
            invokeNoArgs(target, name);
        } catch (Throwable ignore) {
        }
    }

    private static Exception asException(Throwable t) {
        // An InvocationTargetException wrapping an IOException yields the IOException. One
        // wrapping an Error yields a new Exception around that Error. One with a null cause yields
        // itself.
        Throwable cause = t instanceof InvocationTargetException
                ? (((InvocationTargetException) t).getCause() != null
                    ? ((InvocationTargetException) t).getCause() : t)
                : t;
        return cause instanceof Exception ? (Exception) cause : new Exception(cause);
    }

    /**
     * One audio or subtitle choice: a display label, the library track id that selectTrack
     * expects, and whether it is the current track.
     */
    static final class TrackOption {
        final String label;
        final int id;
        final boolean selected;
        TrackOption(String label, int id, boolean selected) {
            this.label = label;
            this.id = id;
            this.selected = selected;
        }
    }
}
