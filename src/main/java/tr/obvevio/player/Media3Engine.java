/*
 * Wraps one ExoPlayer set up for HTTP streaming with custom request headers, fixed buffering
 * limits and a stereo 16-bit PCM audio sink, and drives it through open, play, pause, seek, volume
 * and release. Player events go to the Callback: the first rendered frame becomes onReady, the
 * ended state becomes onEnded, and errors become onError with two flags worked out by the static
 * helpers at the bottom. getTrackOptions lists tracks by their position in the current track
 * groups, and selectTrack resolves those positions against the groups as they stand when it is
 * called. Callers construct, then open, then query or select, and call release last.
 */
package tr.obvevio.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Media3Engine {

  /**
   * Events raised from the player listener; onReady follows the first rendered frame, not the
   * ready state, so audio-only streams that never render a frame do not trigger it.
   */
  interface Callback {
    void onReady();

    void onError(String message, boolean stopAutomaticFallback, boolean decoderFailure);

    void onPlayingChanged(boolean playing);

    void onEnded();
  }

  /**
   * One supported track as listed by getTrackOptions; groupIndex is a position in the
   * getCurrentTracks group list at listing time and trackIndex a position inside that group, both
   * checked again by selectTrack.
   */
  static final class TrackOption {
    final String label;
    final int groupIndex;
    final int trackIndex;
    final boolean selected;

    TrackOption(String label, int groupIndex, int trackIndex, boolean selected) {
      this.label = label;
      this.groupIndex = groupIndex;
      this.trackIndex = trackIndex;
      this.selected = selected;
    }
  }

  private static final String TAG = "SmartNetMedia3";

  private final ExoPlayer player;
  private final AudioManager audioManager;
  private TextureView attachedView;
  private final Callback callback;

  /**
   * A null or empty hostHeader leaves the Host header out, so the URL's own host is sent.
   */
  Media3Engine(Context context, String userAgent, String hostHeader, Callback callback) {
    this.callback = callback;
    // Cross-protocol redirects are allowed so that, for example, an http URL redirecting to https
    // is still followed.
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(30000)
        .setAllowCrossProtocolRedirects(true);
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", "*/*");
    headers.put("Accept-Language", "tr-TR,tr;q=0.9,en-US;q=0.8,en;q=0.7");
    if (hostHeader != null && !hostHeader.isEmpty()) headers.put("Host", hostHeader);
    httpFactory.setDefaultRequestProperties(headers);

    // Falls back to the given context when it has no application context.
    Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    // http and https URIs go through httpFactory with the headers above; the default factory
    // handles other schemes itself.
    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(appContext, httpFactory);
    // Extension decoders are tried before platform ones, and decoder fallback lets the player move
    // to another decoder when one fails to start.
    DefaultRenderersFactory renderers = new PcmOnlyRenderersFactory(appContext)
        .setEnableDecoderFallback(true)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
    // At most two audio channels are preferred to match the stereo sink, but a track with more
    // channels is still chosen when nothing fits.
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(appContext);
    trackSelector.setParameters(trackSelector.buildUponParameters()
        .setTunnelingEnabled(false)
        .setMaxAudioChannelCount(2)
        .setExceedAudioConstraintsIfNecessary(true));
    // Playback starts after 2.5 s buffered (5 s after a rebuffer), buffering runs between 30 and
    // 60 s with time taking priority over byte size, and 5 s is kept behind the play position.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(30000, 60000, 2500, 5000)
        .setPrioritizeTimeOverSizeThresholds(true)
        .setBackBuffer(5000, false)
        .build();

    player = new ExoPlayer.Builder(appContext)
        .setLoadControl(loadControl)
        .setRenderersFactory(renderers)
        .setTrackSelector(trackSelector)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
        .build();
    Log.i(TAG, "engine_ready");
    player.setHandleAudioBecomingNoisy(true);
    // Passing false stops the player from handling audio focus itself; focus is requested directly
    // through audioManager below.
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build(), false);
    if (audioManager != null) {
      audioManager.requestAudioFocus(audioFocusListener,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    player.addListener(new Player.Listener() {
      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        if (Media3Engine.this.callback != null) Media3Engine.this.callback.onPlayingChanged(isPlaying);
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        Log.i(TAG, "state=" + state);
        if (state == Player.STATE_ENDED && Media3Engine.this.callback != null) Media3Engine.this.callback.onEnded();
      }

      @Override
      public void onVideoSizeChanged(VideoSize videoSize) {
        if (videoSize != null) Log.i(TAG, "video_size=" + videoSize.width + "x" + videoSize.height);
      }

      @Override
      public void onTracksChanged(androidx.media3.common.Tracks tracks) {
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
          if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
          for (int index = 0; index < group.length; index++) {
            Format format = group.getTrackFormat(index);
            Log.i(TAG, "audio_track selected=" + group.isTrackSelected(index)
                + " mime=" + (format == null ? "" : format.sampleMimeType)
                + " codecs=" + (format == null ? "" : format.codecs)
                + " channels=" + (format == null ? 0 : format.channelCount)
                + " sampleRate=" + (format == null ? 0 : format.sampleRate));
          }
        }
      }

      @Override
      public void onRenderedFirstFrame() {
        Log.i(TAG, "first_frame");
        if (Media3Engine.this.callback != null) Media3Engine.this.callback.onReady();
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "player_error=" + (error == null ? "unknown" : error.errorCode));
        if (callback == null) return;
        // The message is either a fixed text or "kod=" plus the error code, for example
        // "kod=2004".
        String message = error == null ? "ExoPlayer oynatma hatası" : "kod=" + error.errorCode;
        callback.onError(message, shouldStopAutomaticFallback(error), isDecoderFailure(error));
      }
    });
  }

  private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
      focusChange -> {
      };

  void open(String url, TextureView textureView, String format, boolean lowLatency) {
    Uri uri = Uri.parse(url);
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
    String hint = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
    boolean hls = path.endsWith(".m3u8") || "m3u8".equals(hint) || "hls".equals(hint);
    boolean progressiveTs = !hls && (path.endsWith(".ts") || path.endsWith(".mpegts")
        || "ts".equals(hint) || "mpegts".equals(hint));
    String mimeType;
    if (hls) {
      mimeType = MimeTypes.APPLICATION_M3U8;
    } else if (path.endsWith(".mpd") || "mpd".equals(hint)) {
      mimeType = MimeTypes.APPLICATION_MPD;
    } else if (path.endsWith(".mp4") || "mp4".equals(hint)) {
      mimeType = MimeTypes.VIDEO_MP4;
    } else if (progressiveTs) {
      mimeType = MimeTypes.VIDEO_MP2T;
    } else {
      mimeType = null;
    }

    MediaItem.Builder item = new MediaItem.Builder()
        .setUri(uri);
    if (mimeType != null) item.setMimeType(mimeType);
    Log.i(TAG, "open scheme=" + uri.getScheme() + " mime=" + (mimeType == null ? "auto" : mimeType));
    // The view is attached before the player is reset, so the new item renders into it from its
    // first frame.
    attachView(textureView);
    // Stopping and clearing drops the previous item; playWhenReady is set first so playback begins
    // as soon as prepare completes.
    player.stop();
    player.clearMediaItems();
    player.setPlayWhenReady(true);
    player.setMediaItem(item.build());
    player.prepare();
    player.play();
  }

  void attachView(TextureView textureView) {
    // A null view or the same view leaves the current surface as it is.
    if (textureView != null && attachedView != textureView) {
      player.setVideoTextureView(textureView);
      attachedView = textureView;
    }
  }

  boolean isPlaying() {
    return player.isPlaying();
  }

  boolean hasVideoTrack() {
    // Reports false until the player knows a non-zero video size, which is 0x0 before the first
    // video format is known.
    VideoSize size = player.getVideoSize();
    return size != null && size.width > 0 && size.height > 0;
  }

  /**
   * Counts every audio track, including unsupported ones that getTrackOptions skips, so the two
   * counts can differ.
   */
  int audioTrackCount() {
    int count = 0;
    for (androidx.media3.common.Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() == C.TRACK_TYPE_AUDIO) count += group.length;
    }
    return count;
  }

  boolean hasSelectedAudioTrack() {
    for (androidx.media3.common.Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
      for (int index = 0; index < group.length; index++) {
        if (group.isTrackSelected(index)) return true;
      }
    }
    return false;
  }

  int videoWidth() {
    VideoSize size = player.getVideoSize();
    return size == null ? 0 : size.width;
  }

  int videoHeight() {
    VideoSize size = player.getVideoSize();
    return size == null ? 0 : size.height;
  }

  int durationMs() {
    long duration = player.getDuration();
    // An unknown or non-positive duration, as with live streams, gives 0; larger values are capped
    // at Integer.MAX_VALUE ms, about 24.8 days.
    return duration <= 0 || duration == C.TIME_UNSET ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
  }

  int positionMs() {
    long position = player.getCurrentPosition();
    return position <= 0 || position == C.TIME_UNSET ? 0 : (int) Math.min(Integer.MAX_VALUE, position);
  }

  /**
   * Each label comes from format.label, else the language, else a fixed word plus a running
   * number. The number is options.size() + 1, so it counts only the supported tracks of this type
   * already added: a third supported track with neither label nor language gets number 3.
   */
  List<TrackOption> getTrackOptions(int trackType) {
    List<TrackOption> options = new ArrayList<>();
    List<androidx.media3.common.Tracks.Group> groups = player.getCurrentTracks().getGroups();
    for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
      androidx.media3.common.Tracks.Group group = groups.get(groupIndex);
      if (group.getType() != trackType) continue;
      for (int index = 0; index < group.length; index++) {
        if (!group.isTrackSupported(index)) continue;
        Format format = group.getTrackFormat(index);
        String label = format == null ? null : format.label;
        if (label == null || label.trim().isEmpty()) label = format == null ? null : format.language;
        if (label == null || label.trim().isEmpty()) label = (trackType == C.TRACK_TYPE_AUDIO ? "Ses" : "Altyazı") + " " + (options.size() + 1);
        options.add(new TrackOption(label, groupIndex, index, group.isTrackSelected(index)));
      }
    }
    return options;
  }

  /**
   * A null option disables the whole track type. Otherwise old overrides of that type are cleared
   * and one override for the chosen track is added. When the stored indices no longer fit the
   * current groups, the method returns before applying anything, leaving the previous selection in
   * force.
   */
  void selectTrack(int trackType, TrackOption option) {
    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
        .buildUpon()
        .clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, option == null);
    if (option != null) {
      List<androidx.media3.common.Tracks.Group> groups = player.getCurrentTracks().getGroups();
      if (option.groupIndex < 0 || option.groupIndex >= groups.size()) return;
      androidx.media3.common.Tracks.Group group = groups.get(option.groupIndex);
      if (group.getType() != trackType || option.trackIndex < 0 || option.trackIndex >= group.length) return;
      builder.addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(), option.trackIndex));
    }
    player.setTrackSelectionParameters(builder.build());
  }

  void seekTo(int milliseconds) {
    // Negative positions are clamped to 0.
    player.seekTo(Math.max(0, milliseconds));
  }

  void setVolume(int percent) {
    // Maps a percentage to a 0..1 gain: 50 gives 0.5, 150 gives 1.0 and -5 gives 0.
    player.setVolume(Math.max(0f, Math.min(1f, percent / 100f)));
  }

  void pause() {
    player.pause();
  }

  void play() {
    player.play();
  }

  /**
   * The view is cleared and audio focus abandoned inside try blocks, so a failure there does not
   * stop the rest of the teardown. ExoPlayer must not be used after release, so no other method of
   * this object should be called afterwards.
   */
  void release() {
    Log.i(TAG, "release");
    if (attachedView != null) {
      try {
        player.clearVideoTextureView(attachedView);
      } catch (RuntimeException ignored) {
      }
    }
    player.release();
    if (audioManager != null) {
      try {
        audioManager.abandonAudioFocus(audioFocusListener);
      } catch (RuntimeException ignored) {
      }
    }
    attachedView = null;
  }

  /** Renderers factory whose audio sink only advertises 16-bit PCM stereo output (no passthrough). */
  private static final class PcmOnlyRenderersFactory extends DefaultRenderersFactory {
    PcmOnlyRenderersFactory(Context context) {
      super(context);
    }

    /**
     * The device's real capabilities are not consulted; the sink reports only 16-bit PCM with at
     * most two channels, so compressed audio is always decoded to PCM, never passed through.
     */
    @Override
    protected AudioSink buildAudioSink(
        Context context,
        boolean enableFloatOutput,
        boolean enableAudioTrackPlaybackParams) {
      AudioCapabilities pcmOnly = new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
      return new DefaultAudioSink.Builder(context)
          .setAudioCapabilities(pcmOnly)
          .setEnableFloatOutput(enableFloatOutput)
          .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
          .build();
    }
  }

  // Decoder and audio track error codes fall in the 4000-5999 range.
  private static boolean isDecoderFailure(PlaybackException error) {
    // For example, code 4001 gives true, 6000 gives false, and a null error gives false.
    return error != null
        && error.errorCode >= 4000
        && error.errorCode < 6000;
  }

  // Walks the cause chain looking for HTTP 401, 403 or 429 responses.
  private static boolean shouldStopAutomaticFallback(Throwable error) {
    // The depth limit of 10 bounds the walk on long or cyclic cause chains; other statuses, such
    // as 404 or 500, return false.
    Throwable current = error;
    for (int depth = 0; current != null && depth < 10; depth++) {
      if (current instanceof HttpDataSource.InvalidResponseCodeException) {
        int status = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
        if (status == 401 || status == 403 || status == 429) return true;
      }
      current = current.getCause();
    }
    return false;
  }
}
