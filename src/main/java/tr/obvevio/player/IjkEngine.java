/*
 * Drives an IjkMediaPlayer entirely through reflection, so the player library is only reached at
 * runtime, and isAvailable can report its absence without a class-loading failure. open validates
 * its input, clears any earlier player, loads the native libraries and builds a new player. It
 * then applies options and proxy listeners, sets the data source with HTTP headers and calls
 * prepareAsync; the prepared listener starts playback. The released flag, the player object and
 * its class are shared state, and every control either checks the flag or relies on invoke
 * refusing to run once release has cleared the player. Player events reach the caller only through
 * the Callback given to open.
 */
package tr.obvevio.player;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class IjkEngine {
    private static final String TAG = "ObveVioIJK";
    private static final String PLAYER = "tv.danmaku.ijk.media.player.IjkMediaPlayer";
    private static final String LOADER = "tv.danmaku.ijk.media.player.IjkLibLoader";
    private static final String MEDIA_PLAYER = "tv.danmaku.ijk.media.player.IMediaPlayer";
    /**
     * Computed once at class initialization, then sent both as an HTTP header in setDataSource and
     * as two format options.
     */
    private static final String USER_AGENT = defaultUserAgent();
    private static final int OPT_CATEGORY_FORMAT = 1;
    private static final int OPT_CATEGORY_PLAYER = 4;

    private Class<?> playerClass;
    private Object player;
    private Callback callback;
    /**
     * Starts true, so control calls made before the first open do nothing or return their default
     * value.
     */
    private boolean released = true;

    /**
     * Returns false at once when the first 64-bit ABI is x86_64. Otherwise it tries to load the
     * classes, and any Throwable, including a linkage error, becomes false rather than a crash.
     */
    static boolean isAvailable() {
        // Devices with no 64-bit ABI get an empty string, which never matches, so they go on to
        // the class check.
        String abi = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? Build.SUPPORTED_64_BIT_ABIS[0] : "";
        if ("x86_64".equals(abi)) {
            Log.i(TAG, "available=false reason=16kb_play_build_x86_64_fallback_removed");
            return false;
        }
        try {
            Class.forName(PLAYER);
            // Loading a nested listener interface as well confirms that the listener types used by
            // installListeners exist, not just the player class.
            Class.forName("tv.danmaku.ijk.media.player.IMediaPlayer$OnPreparedListener");
            Log.i(TAG, "available=true");
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "available=false " + e.getClass().getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Any failure after the release call propagates to the caller, and a partly built player stays
     * referenced until the next release or open.
     */
    void open(String videoUrl, SurfaceHolder surfaceHolder, String protection,
              boolean live, Callback callback) throws Exception {
        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Boş yayın adresi");
        }
        // The surface is checked before release, so an invalid surface leaves any current playback
        // untouched; it must already be valid because setDisplay runs during open.
        if (surfaceHolder == null || surfaceHolder.getSurface() == null
                || !surfaceHolder.getSurface().isValid()) {
            throw new IllegalStateException("IJK yüzeyi hazır değil");
        }

        // release clears callback and sets released, so it must run before the new callback is
        // stored and before the flag is reset for the new player.
        release();
        this.callback = callback;
        this.released = false;

        playerClass = Class.forName(PLAYER);
        Log.i(TAG, "open url_configured=true live=" + live);
        Class<?> loaderClass = Class.forName(LOADER);
        // loadLibrariesOnce is static and receives null in place of a custom loader.
        playerClass.getMethod("loadLibrariesOnce", loaderClass).invoke(null, (Object) null);
        Log.i(TAG, "native libraries loaded");
        // The profiling call is optional: if the method is missing or throws, the error is
        // swallowed and opening continues.
        try {
            Method begin = playerClass.getMethod("native_profileBegin", String.class);
            begin.invoke(null, "libijkplayer.so");
        } catch (Throwable ignored) {
        }
        player = playerClass.getConstructor().newInstance();
        Log.i(TAG, "player created");
        invoke("setAudioStreamType", new Class<?>[]{int.class}, AudioManager.STREAM_MUSIC);
        invoke("setScreenOnWhilePlaying", new Class<?>[]{boolean.class}, true);
        invoke("setDisplay", new Class<?>[]{SurfaceHolder.class}, surfaceHolder);
        // Options are set before prepareAsync so they apply to this stream.
        configureOptions(live);
        installListeners(protection);
        invoke("setDataSource",
                new Class<?>[]{String.class, Map.class},
                videoUrl,
                new HashMap<String, String>() {{
                    put("User-Agent", USER_AGENT);
                    put("Accept", "*/*");
                    put("Connection", "keep-alive");
                }});
        // Returns immediately; the result of preparation arrives later through the prepared or
        // error listener.
        invoke("prepareAsync", new Class<?>[0]);
        Log.i(TAG, "prepareAsync sent");
    }

    /**
     * Most options are fixed, and three depend on live: live=true gives infbuf 1, framedrop 1 and
     * packet-buffering 0, while live=false gives 0, 0 and 1. The timeout is in microseconds as
     * FFmpeg reads it, so 15_000_000 means 15 seconds.
     */
    private void configureOptions(boolean live) throws Exception {
        setLongOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        setLongOption(OPT_CATEGORY_PLAYER, "mediacodec", 0);
        setLongOption(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        setLongOption(OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
        setLongOption(OPT_CATEGORY_PLAYER, "opensles", 1);
        setLongOption(OPT_CATEGORY_PLAYER, "soundtouch", 0);
        setLongOption(OPT_CATEGORY_PLAYER, "fast", 1);

        setLongOption(OPT_CATEGORY_PLAYER, "infbuf", live ? 1 : 0);
        setLongOption(OPT_CATEGORY_PLAYER, "framedrop", live ? 1 : 0);
        setLongOption(OPT_CATEGORY_PLAYER, "packet-buffering", live ? 0 : 1);

        setLongOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        setLongOption(OPT_CATEGORY_FORMAT, "reconnect", 1);
        setLongOption(OPT_CATEGORY_FORMAT, "timeout", 15_000_000L);

        setStringOption(OPT_CATEGORY_FORMAT, "user_agent", USER_AGENT);
        setStringOption(OPT_CATEGORY_FORMAT, "http-user-agent", USER_AGENT);
    }

    /**
     * Looks up the setOption overload whose last parameter is a primitive long; Method.invoke
     * unboxes the boxed value.
     */
    private void setLongOption(int category, String name, long value) throws Exception {
        invoke("setOption", new Class<?>[]{int.class, String.class, long.class},
                category, name, value);
    }

    private void setStringOption(int category, String name, String value) throws Exception {
        invoke("setOption", new Class<?>[]{int.class, String.class, String.class},
                category, name, value);
    }

    /**
     * Forcing IMediaPlayer to load first makes a missing interface fail here, before any listener
     * is attached.
     */
    private void installListeners(String protection) throws Exception {
        Class.forName(MEDIA_PLAYER);
        // Notifies the caller first and then starts playback itself, so the caller need not call
        // start. A failure to start is reported through onError and does not escape the listener.
        installListener("setOnPreparedListener", "OnPreparedListener", (proxy, method, args) -> {
            if (callback != null && !released) callback.onPrepared();
            try {
                if (!released) invoke("start", new Class<?>[0]);
            } catch (Throwable e) {
                notifyError(e);
            }
            return null;
        });
        installListener("setOnVideoSizeChangedListener", "OnVideoSizeChangedListener", (proxy, method, args) -> {
            // Index 0 is the player, and indices 1 and 2 are taken as width and height; calls with
            // fewer than three arguments are ignored.
            if (callback != null && !released && args != null && args.length >= 3) {
                callback.onVideoSizeChanged(asInt(args[1]), asInt(args[2]));
            }
            return null;
        });
        installListener("setOnCompletionListener", "OnCompletionListener", (proxy, method, args) -> {
            if (callback != null && !released) callback.onCompletion();
            return null;
        });
        // Info events are not handled; returning false reports that the event was not consumed.
        installListener("setOnInfoListener", "OnInfoListener", (proxy, method, args) -> false);
        // The two integer codes from arguments 1 and 2 are appended when present; codes -10000 and
        // 0, for example, give "IJK oynatma hatası -10000/0". Returning true reports the error as
        // handled.
        installListener("setOnErrorListener", "OnErrorListener", (proxy, method, args) -> {
            if (callback != null && !released) {
                String message = args == null || args.length < 3
                        ? "IJK oynatma hatası"
                        : "IJK oynatma hatası " + asInt(args[1]) + "/" + asInt(args[2]);
                callback.onError(message);
            }
            return true;
        });
    }

    /**
     * Creates a dynamic proxy for the named nested listener interface using that interface's class
     * loader. The same interface class serves as the setter's parameter type in the reflective
     * lookup.
     */
    private void installListener(String setter, String listenerName,
                                 InvocationHandler handler) throws Exception {
        Class<?> listenerClass = Class.forName(MEDIA_PLAYER + "$" + listenerName);
        Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                new Class<?>[]{listenerClass}, handler);
        invoke(setter, new Class<?>[]{listenerClass}, listener);
    }

    void start() throws Exception {
        // The flag check turns a call after release into a no-op; without it, invoke would throw
        // because player is null.
        if (!released) invoke("start", new Class<?>[0]);
    }

    void pause() throws Exception {
        if (!released) invoke("pause", new Class<?>[0]);
    }

    /**
     * Any exception, including invoke's IllegalStateException, maps to false.
     */
    boolean isPlaying() {
        try {
            return !released && Boolean.TRUE.equals(invoke("isPlaying", new Class<?>[0]));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Video counts as present only when both sizes are positive, so a report of 1920x0 still gives
     * false.
     */
    boolean hasVideoTrack() {
        try {
            return !released
                    && asInt(invoke("getVideoWidth", new Class<?>[0])) > 0
                    && asInt(invoke("getVideoHeight", new Class<?>[0])) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike hasVideoTrack, these getters do not check released. After release, invoke throws
     * because player is null, and the catch returns 0.
     */
    int getVideoWidth() {
        try {
            return asInt(invoke("getVideoWidth", new Class<?>[0]));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    int getVideoHeight() {
        try {
            return asInt(invoke("getVideoHeight", new Class<?>[0]));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    long getDuration() {
        try {
            // A null or non-numeric result also becomes 0 through asLong.
            return asLong(invoke("getDuration", new Class<?>[0]));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    long getCurrentPosition() {
        try {
            return asLong(invoke("getCurrentPosition", new Class<?>[0]));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Each option keeps the track's position in the full track array, so it can be passed straight
     * to selectTrack. Returns an empty list after release or on failure; a failure partway through
     * keeps the tracks already collected.
     */
    List<TrackOption> getTrackOptions(boolean subtitle) {
        List<TrackOption> options = new ArrayList<>();
        if (released || player == null) return options;
        try {
            Object trackInfo = invoke("getTrackInfo", new Class<?>[0]);
            // The element type of the returned array is not known here, so java.lang.reflect.Array
            // reads it, and null counts as zero tracks.
            int length = trackInfo == null ? 0 : Array.getLength(trackInfo);
            int expectedType = subtitle ? 3 : 2; // 2 = audio, 3 = subtitle
            for (int i = 0; i < length; i++) {
                Object info = Array.get(trackInfo, i);
                int type = asInt(info.getClass().getMethod("getTrackType").invoke(info));
                if (type != expectedType) continue;
                boolean selected = false;
                try {
                    // A missing isSelected method leaves selected false rather than dropping the
                    // track.
                    selected = Boolean.TRUE.equals(info.getClass().getMethod("isSelected").invoke(info));
                } catch (Throwable ignored) {}
                String label = null;
                for (String method : new String[]{"getInfoInline", "getLanguage"}) {
                    try {
                        Object value = info.getClass().getMethod(method).invoke(info);
                        // Blank values fall through to the next getter, so getInfoInline is tried
                        // first and getLanguage second.
                        if (value != null && !String.valueOf(value).trim().isEmpty()) {
                            label = String.valueOf(value);
                            break;
                        }
                    } catch (Throwable ignored) {}
                }
                if (label == null) {
                    // Numbering counts kept tracks only: if the first audio track is labeled and
                    // the second is not, the second becomes "Ses 2".
                    label = (subtitle ? "Altyazı " : "Ses ") + (options.size() + 1);
                }
                // i is the index in the complete track array, not the position in options.
                options.add(new TrackOption(label, i, selected));
            }
        } catch (Throwable e) {
            Log.w(TAG, "IJK parça listesi alınamadı", e);
        }
        return options;
    }

    void selectTrack(int index, boolean select) throws Exception {
        // Unlike the other controls, a call after release throws instead of doing nothing.
        if (released) throw new IllegalStateException("IJK hazır değil");
        invoke(select ? "selectTrack" : "deselectTrack", new Class<?>[]{int.class}, index);
    }

    void seekTo(long milliseconds) throws Exception {
        if (!released) invoke("seekTo", new Class<?>[]{long.class}, milliseconds);
    }

    void setVolume(float left, float right) throws Exception {
        if (!released) invoke("setVolume", new Class<?>[]{float.class, float.class}, left, right);
    }

    /**
     * Rebinds the display only while the player is active and the new surface is valid; otherwise
     * it returns without error.
     */
    void attachView(SurfaceHolder holder) throws Exception {
        if (released || holder == null || holder.getSurface() == null
                || !holder.getSurface().isValid()) return;
        invoke("setDisplay", new Class<?>[]{SurfaceHolder.class}, holder);
    }

    /**
     * Can be called repeatedly and before any open; with no player it only resets the fields. The
     * flag is set first so listener events arriving during stop or release skip the callback. stop
     * and release swallow their failures separately, so release still runs when stop throws.
     */
    void release() {
        released = true;
        try {
            if (player != null) {
                try { invoke("stop", new Class<?>[0]); } catch (Throwable ignored) {}
                try { invoke("release", new Class<?>[0]); } catch (Throwable ignored) {}
            }
        } finally {
            player = null;
            playerClass = null;
            callback = null;
        }
    }

    /**
     * Looks the method up by exact parameter types on every call, so primitive parameters need
     * int.class and the like. It unwraps InvocationTargetException so callers see the player's own
     * exception or error.
     */
    private Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
        if (player == null || playerClass == null) throw new IllegalStateException("IJK hazır değil");
        try {
            return playerClass.getMethod(method, types).invoke(player, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    private void notifyError(Throwable e) {
        // Passes the throwable's message, which may be null.
        if (callback != null && !released) callback.onError(e.getMessage());
    }

    private static int asInt(Object value) {
        // Null or non-Number values give 0; wider values such as a long are narrowed by intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static long asLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String defaultUserAgent() {
        String value = System.getProperty("http.agent");
        // Uses the trimmed http.agent property, or a fixed Dalvik-style string when it is unset or
        // blank.
        return value == null || value.trim().isEmpty() ? "Dalvik/2.1.0 (Linux; U; Android)" : value.trim();
    }

    /**
     * The listener proxies call these only while the engine is not released.
     */
    interface Callback {
        void onPrepared();
        void onVideoSizeChanged(int width, int height);
        void onCompletion();
        void onError(String message);
    }

    /**
     * index is the track's position in the player's full track array.
     */
    static final class TrackOption {
        final String label;
        final int index;
        final boolean selected;
        TrackOption(String label, int index, boolean selected) {
            this.label = label; this.index = index; this.selected = selected;
        }
    }
}
