/*
 * Builds the whole screen in code as one vertical list inside a ScrollView: licence status and
 * review-access fields, the Google Play plan list, then the stream address, engine choice, video
 * area and playback controls. AppLicense and PlayBillingManager report back through callbacks that
 * redraw their own sections, and play() opens a stream only when the licence state is active or
 * billing reports an entitlement. Each open() releases all engines before creating one, so at most
 * one of media3, vlc and ijk is non-null, and most controls test them in that order. A main-thread
 * ticker redraws the position line every 500 ms until onDestroy removes it.
 */
package tr.obvevio.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: the licence status, the Google Play plans and the player, built in code. Playback
 * opens only with an active licence or a Play entitlement.
 */
public class MainActivity extends Activity implements PlayBillingManager.Listener {
    /**
     * Cycled by nextAspectRatio through aspectIndex. Only VLC is given the ratio, when it opens
     * and when the button is pressed; index 0 is the starting label.
     */
    private static final String[] ASPECT_RATIOS = {"16:9", "4:3", "21:9"};

    /**
     * Package-private rather than private, so other code in tr.obvevio.player can read them. The
     * three engine fields are set by open() and cleared together by releaseEngine().
     */
    AppLicense license;
    PlayBillingManager billing;
    Media3Engine media3;
    VlcEngine vlc;
    IjkEngine ijk;

    /**
     * Bound to the main looper, so the position callbacks it runs may touch views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private LinearLayout page;
    private TextView licenseStatus;
    private Button checkLicense;
    private EditText reviewUser;
    private EditText reviewPassword;
    private TextView playStatus;
    private TextView playMessage;
    private LinearLayout planList;
    private Button restore;
    private EditText url;
    private EditText format;
    private RadioGroup engines;
    private TextView playerStatus;
    private TextView position;
    private FrameLayout video;
    private Button pause;
    private Button aspect;
    private Button audioTrack;
    private Button subtitle;
    private SeekBar volume;
    /**
     * Stays within 0..2 through the modulo in nextAspectRatio, and survives engine changes because
     * open() reads it for each new VLC engine.
     */
    private int aspectIndex;
    /**
     * The last name and state passed to showPlayer. engineState lets the Media3 callback keep the
     * ended text shown and gives VLC's ticker line its fallback; engineName labels errors raised
     * by the controls.
     */
    private String engineName = "";
    private String engineState = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppLicense sends the trial start with every check; it is set once, on the first start.
        SharedPreferences prefs = getSharedPreferences("obvevio_player_prefs", Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once.
        if (!prefs.contains("trial_started_at")) {
            prefs.edit().putLong("trial_started_at", System.currentTimeMillis()).apply();
        }
        // The text, button and field helpers all append to page, so the call order in this method
        // is the screen order from top to bottom.
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        ScrollView root = new ScrollView(this);
        root.addView(page);
        setContentView(root);

        licenseStatus = text("");
        checkLicense = button("Lisansı kontrol et", v -> checkLicense(true));
        reviewUser = field("Kullanıcı adı", InputType.TYPE_CLASS_TEXT);
        reviewPassword = field("Parola", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // As in checkLicense, a true return means a check has started, so the status is redrawn at
        // once and the check button turns off while license.isChecking(); the result arrives later
        // through licenseChecked.
        button("İnceleme erişimini etkinleştir", v -> {
            if (license.activateReviewAccess(reviewUser.getText().toString(),
                    reviewPassword.getText().toString(), this::licenseChecked)) showLicense();
        });

        playStatus = text("");
        playMessage = text("");
        planList = new LinearLayout(this);
        planList.setOrientation(LinearLayout.VERTICAL);
        // The plans sit in their own scroll view, which onCatalogChanged empties and refills.
        ScaledScrollView plans = new ScaledScrollView(this);
        plans.addView(planList);
        page.addView(plans);
        // Disabled while onPurchaseCheckChanged reports a check in progress.
        restore = button("Satın alımları geri yükle", v -> billing.refreshOwnedPurchases(true));

        url = field("Yayın adresi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        format = field("Biçim (isteğe bağlı: hls, mpd, mp4, ts)", InputType.TYPE_CLASS_TEXT);
        engines = new RadioGroup(this);
        engines.setOrientation(RadioGroup.HORIZONTAL);
        // addEngine skips unavailable engines, so Media3 is always child 0 and starts checked. VLC
        // and IJK get a button only if isAvailable() was true when the screen was built.
        addEngine("Media3", true);
        addEngine("VLC", VlcEngine.isAvailable());
        addEngine("IJK", IjkEngine.isAvailable());
        engines.check(engines.getChildAt(0).getId());
        page.addView(engines);
        button("Oynat", v -> play());
        playerStatus = text("");
        video = new FrameLayout(this);
        // The video area is 200 dp high, converted to pixels; at a density of 2.0 that is 400 px.
        page.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(200 * getResources().getDisplayMetrics().density)));
        position = text("");
        pause = button("Duraklat", v -> togglePause());
        button("10 sn geri", v -> seekBy(-10_000));
        button("10 sn ileri", v -> seekBy(10_000));
        text("Ses düzeyi");
        volume = new SeekBar(this);
        // Runs from 0 to 100 and starts at full volume. Each change goes to setVolume, which does
        // nothing without an engine, and open() applies the current value to each new engine.
        volume.setMax(100);
        volume.setProgress(100);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { setVolume(value); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        page.addView(volume);
        aspect = button("En boy oranı: " + ASPECT_RATIOS[0], v -> nextAspectRatio());
        audioTrack = button("Ses parçası", v -> nextTrack(false));
        subtitle = button("Altyazı", v -> nextTrack(true));

        // Created only after every view exists, because showLicense writes licenseStatus and
        // checkLicense. The unforced check below may send nothing and then leaves the stored state
        // shown.
        license = new AppLicense(this);
        showLicense();
        checkLicense(false);
        // Its listener callbacks write to planList, playStatus, playMessage and restore, which are
        // all built by now.
        billing = new PlayBillingManager(this, this);
        billing.start();
        // Reposts itself every 500 ms, so the position and VLC status stay current without engine
        // callbacks.
        ticker.post(new Runnable() {
            @Override public void run() {
                showPosition();
                ticker.postDelayed(this, 500);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The ticker stops first so that showPosition cannot run against engines released on the
        // next line.
        ticker.removeCallbacksAndMessages(null);
        releaseEngine();
        billing.close();
        license.close();
        super.onDestroy();
    }

    /**
     * Each helper builds one view, appends it to page and returns it for later updates.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        page.addView(view);
        return view;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(onClick);
        page.addView(view);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        page.addView(view);
        return view;
    }

    /**
     * Generated ids let engines.check and getCheckedRadioButtonId find the buttons. play() reads
     * the checked button's text back as the engine name, so these labels must match the names
     * tested in open().
     */
    private void addEngine(String name, boolean available) {
        if (!available) return;
        RadioButton choice = new RadioButton(this);
        choice.setId(View.generateViewId());
        choice.setText(name);
        engines.addView(choice);
    }

    // --- Licence ---

    private void checkLicense(boolean force) {
        // force is true only from the button; the unforced call at startup lets AppLicense decide
        // whether a request is due.
        if (license.refresh(force, this::licenseChecked)) showLicense();
    }

    /** Called on the licence worker thread. */
    private void licenseChecked(boolean accepted) {
        // The answer may arrive after the activity is closed, so isDestroyed() stops it touching
        // views. The failure line is appended after showLicense has rewritten the text, so it
        // stays visible.
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            showLicense();
            if (!accepted) licenseStatus.append("\nLisans kontrolü başarısız oldu.");
        });
    }

    /**
     * With no record, a prompt replaces the message. The code line is added only for a non-empty
     * code and the end date only for expiresAt above 0, formatted with the default locale's date
     * style. The check button stays off while a check runs.
     */
    private void showLicense() {
        AppLicense.State state = license.state();
        String text = state.known ? state.message : "Bu cihaz için lisans kaydı yok. Lisansı kontrol edin.";
        if (!state.code.isEmpty()) text += "\nLisans kodu: " + state.code;
        if (state.expiresAt > 0) text += "\nBitiş: " + DateFormat.getDateInstance().format(new Date(state.expiresAt));
        licenseStatus.setText(text);
        checkLicense.setEnabled(!license.isChecking());
    }

    // --- Google Play ---

    @Override
    public void onCatalogChanged(List<PlayBillingManager.Plan> plans, String message) {
        // The list is rebuilt from scratch on each call, so plans missing from the new catalogue
        // disappear. Each buy button captures its own plan's id, and the message shares
        // playMessage with onMessage, so the latest call wins.
        planList.removeAllViews();
        for (PlayBillingManager.Plan plan : plans) {
            TextView about = new TextView(this);
            about.setText(plan.title + " · " + plan.price + "\n" + plan.terms);
            planList.addView(about);
            Button buy = new Button(this);
            buy.setText(plan.title + " satın al");
            buy.setOnClickListener(v -> billing.purchase(plan.id));
            planList.addView(buy);
        }
        playMessage.setText(message);
    }

    @Override
    public void onEntitlementChanged(boolean active, boolean lifetime, boolean checked) {
        // Three cases: no active plan, lifetime access, or a subscription; a suffix is added when
        // Google Play has not confirmed the entitlement.
        playStatus.setText("Google Play: " + (!active ? "etkin plan yok"
                : lifetime ? "ömür boyu erişim etkin" : "abonelik etkin")
                + (checked ? "" : " (Google Play ile doğrulanmadı)"));
    }

    @Override
    public void onPurchaseCheckChanged(boolean checking) {
        restore.setEnabled(!checking);
    }

    @Override
    public void onMessage(String message) {
        playMessage.setText(message);
    }

    // --- Player ---

    private void play() {
        // Either source is enough. The empty engine name makes showPlayer print the message alone.
        if (!license.state().active && !billing.hasEntitlement()) {
            showPlayer("", "Oynatmak için etkin bir lisans veya Google Play planı gerekir.");
            return;
        }
        // The address is trimmed; the format field is read only by the Media3 branch in open().
        String address = url.getText().toString().trim();
        String chosen = ((RadioButton) findViewById(engines.getCheckedRadioButtonId())).getText().toString();
        open(chosen, address);
    }

    /**
     * Releasing and clearing the video area first keeps one engine and one surface at a time. VLC
     * and IJK draw on a SurfaceView, Media3 on a TextureView. Any exception releases the partly
     * built engine and shows the error instead.
     */
    private void open(String engine, String address) {
        releaseEngine();
        video.removeAllViews();
        showPlayer(engine, "açılıyor");
        try {
            if ("VLC".equals(engine)) {
                SurfaceView view = new SurfaceView(this);
                video.addView(view);
                vlc = new VlcEngine(this);
                vlc.open(address, view, ASPECT_RATIOS[aspectIndex]);
                vlc.setAspectRatio(ASPECT_RATIOS[aspectIndex]);
            } else if ("IJK".equals(engine)) {
                openIjk(address);
            } else {
                TextureView view = new TextureView(this);
                video.addView(view);
                // The callback is bound to this address, so a Media3 error can reopen the same
                // stream with another engine.
                media3 = new Media3Engine(this, "ObveVioPlayer/" + BuildConfig.VERSION_NAME, null, media3Callback(address));
                media3.open(address, view, format.getText().toString(), false);
            }
            // Applies the slider's current value to the engine just opened.
            setVolume(volume.getProgress());
        } catch (Exception error) {
            releaseEngine();
            showPlayer(engine, "açılamadı: " + error.getMessage());
        }
    }

    /** IJK needs the surface of its SurfaceView, which exists once the view is laid out. */
    private void openIjk(String address) throws Exception {
        SurfaceView view = new SurfaceView(this);
        video.addView(view);
        ijk = new IjkEngine();
        // The local copy lets the deferred callback test ijk != engine and ignore a surface that
        // appears after another open() has replaced or released this engine.
        IjkEngine engine = ijk;
        IjkEngine.Callback callback = new IjkEngine.Callback() {
            @Override public void onPrepared() { showPlayer("IJK", "oynatılıyor"); }
            @Override public void onVideoSizeChanged(int width, int height) { showPlayer("IJK", "oynatılıyor " + width + "x" + height); }
            @Override public void onCompletion() { showPlayer("IJK", "bitti"); }
            @Override public void onError(String message) { showPlayer("IJK", message); }
        };
        SurfaceHolder holder = view.getHolder();
        // If the surface is already valid, the engine opens at once; otherwise it waits for
        // surfaceCreated.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            engine.open(address, holder, null, false, callback);
            return;
        }
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder created) {
                if (ijk != engine) return;
                try {
                    // This runs after open() has returned, so its catch cannot see the error; it
                    // is shown here instead.
                    engine.open(address, created, null, false, callback);
                } catch (Exception error) {
                    showPlayer("IJK", "açılamadı: " + error.getMessage());
                }
            }
            @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder destroyed) { }
        });
    }

    private Media3Engine.Callback media3Callback(String address) {
        return new Media3Engine.Callback() {
            @Override public void onReady() { showPlayer("Media3", "oynatılıyor"); }
            // Media3 reports the stop after the end; the end stays shown.
            @Override public void onPlayingChanged(boolean playing) {
                // After the end, onEnded has set the ended state, so the stop that follows is not
                // shown over it; a later start still shows as playing.
                if (playing || !"bitti".equals(engineState)) showPlayer("Media3", playing ? "oynatılıyor" : "duraklatıldı");
            }
            @Override public void onEnded() { showPlayer("Media3", "bitti"); }

            @Override
            public void onError(String message, boolean stopAutomaticFallback, boolean decoderFailure) {
                // The same address moves to VLC, else IJK, unless the server refused it.
                if (!stopAutomaticFallback && VlcEngine.isAvailable()) {
                    // Each open() releases the failing Media3 engine first. The VLC and IJK paths
                    // have no fallback of their own here, so one play press falls back at most
                    // once. decoderFailure is not read.
                    open("VLC", address);
                } else if (!stopAutomaticFallback && IjkEngine.isAvailable()) {
                    open("IJK", address);
                } else {
                    releaseEngine();
                    showPlayer("Media3", "oynatma hatası: " + message);
                }
            }
        };
    }

    /**
     * Safe to call repeatedly, since every field is tested before release and all three end as
     * null. It runs before each open, after failures and in onDestroy.
     */
    private void releaseEngine() {
        if (media3 != null) media3.release();
        if (vlc != null) vlc.release();
        if (ijk != null) ijk.release();
        media3 = null;
        vlc = null;
        ijk = null;
    }

    private void showPlayer(String engine, String state) {
        engineName = engine;
        engineState = state;
        // An empty engine name prints the state alone.
        playerStatus.setText(engine.isEmpty() ? state : engine + ": " + state);
    }

    private void showPosition() {
        // Without an engine both values are 0. A length of 0 or less shows as --:--, so an unknown
        // duration gives a line such as 00:12 / --:--.
        long at = media3 != null ? media3.positionMs() : vlc != null ? vlc.positionMs() : ijk != null ? ijk.getCurrentPosition() : 0;
        long length = media3 != null ? media3.durationMs() : vlc != null ? vlc.durationMs() : ijk != null ? ijk.getDuration() : 0;
        position.setText(clock(at) + " / " + (length > 0 ? clock(length) : "--:--"));
        // VLC's status is recomputed on every tick: playing, else ended once a known length is
        // reached, else engineState, which togglePause sets for VLC.
        if (vlc != null) playerStatus.setText("VLC: " + (vlc.isPlaying() ? "oynatılıyor" : length > 0 && at >= length ? "bitti" : engineState));
    }

    private static String clock(long ms) {
        // Minutes are not wrapped into hours, so 3,725,000 ms shows as 62:05.
        return String.format(Locale.ROOT, "%02d:%02d", ms / 60_000, ms / 1000 % 60);
    }

    private void togglePause() {
        try {
            // The state is read before toggling, and the label then offers the opposite action.
            // Without an engine playing is false, so the label becomes Duraklat again.
            boolean playing = media3 != null ? media3.isPlaying() : vlc != null ? vlc.isPlaying() : ijk != null && ijk.isPlaying();
            if (media3 != null) {
                // Media3's status text arrives through onPlayingChanged, so none is set here.
                if (playing) media3.pause(); else media3.play();
            } else if (vlc != null) {
                if (playing) vlc.pause(); else vlc.play();
                engineState = playing ? "duraklatıldı" : "oynatılıyor";
            } else if (ijk != null) {
                if (playing) ijk.pause(); else ijk.start();
                // IJK has no play-state callback here, so the status is set directly.
                showPlayer("IJK", playing ? "duraklatıldı" : "oynatılıyor");
            }
            pause.setText(playing ? "Devam et" : "Duraklat");
        } catch (Exception error) {
            showPlayer(engineName, error.getMessage());
        }
    }

    private void seekBy(int deltaMs) {
        try {
            // Each seek is relative to the current position. IJK's target is clamped at 0, so at
            // 4,000 ms a step back of 10,000 ms goes to 0.
            if (media3 != null) media3.seekTo(media3.positionMs() + deltaMs);
            if (vlc != null) vlc.seekTo(vlc.positionMs() + deltaMs);
            if (ijk != null) ijk.seekTo(Math.max(0, ijk.getCurrentPosition() + deltaMs));
        } catch (Exception error) {
            showPlayer(engineName, error.getMessage());
        }
        // Redraws the position at once, even after an error, so the result does not wait for the
        // next tick.
        showPosition();
    }

    private void setVolume(int percent) {
        try {
            if (media3 != null) media3.setVolume(percent);
            if (vlc != null) vlc.setVolume(percent);
            // Media3 and VLC take the percentage; IJK takes a 0..1 gain for each channel, so 35
            // becomes 0.35 for left and right.
            if (ijk != null) ijk.setVolume(percent / 100f, percent / 100f);
        } catch (Exception error) {
            showPlayer(engineName, error.getMessage());
        }
    }

    private void nextAspectRatio() {
        // Cycles 16:9, 4:3, 21:9, then back to 16:9. The label changes even without an engine, and
        // the next VLC open uses the stored index.
        aspectIndex = (aspectIndex + 1) % ASPECT_RATIOS.length;
        aspect.setText("En boy oranı: " + ASPECT_RATIOS[aspectIndex]);
        if (vlc != null) vlc.setAspectRatio(ASPECT_RATIOS[aspectIndex]);
    }

    /**
     * Moves to the engine's next audio track, or to its next subtitle and then to none. The
     * button shows the choice.
     */
    private void nextTrack(boolean subtitles) {
        // Each engine's options are copied into plain label and flag lists, so next() and
        // showTrack serve all three engines.
        List<String> labels = new ArrayList<>();
        List<Boolean> selected = new ArrayList<>();
        try {
            if (media3 != null) {
                int type = subtitles ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
                List<Media3Engine.TrackOption> options = media3.getTrackOptions(type);
                for (Media3Engine.TrackOption option : options) { labels.add(option.label); selected.add(option.selected); }
                int next = next(selected, subtitles);
                // For Media3 an index equal to the list size means no subtitle, passed as null.
                if (next >= 0) media3.selectTrack(type, next < options.size() ? options.get(next) : null);
                showTrack(subtitles, labels, next);
            } else if (vlc != null) {
                List<VlcEngine.TrackOption> options = vlc.getTrackOptions(subtitles);
                for (VlcEngine.TrackOption option : options) { labels.add(option.label); selected.add(option.selected); }
                int next = next(selected, subtitles);
                // For VLC the no-subtitle choice is passed as id -1.
                if (next >= 0) vlc.selectTrack(subtitles, next < options.size() ? options.get(next).id : -1);
                showTrack(subtitles, labels, next);
            } else if (ijk != null) {
                List<IjkEngine.TrackOption> options = ijk.getTrackOptions(subtitles);
                for (IjkEngine.TrackOption option : options) { labels.add(option.label); selected.add(option.selected); }
                int next = next(selected, subtitles);
                int current = selected.indexOf(true);
                // IJK has no option for none, so turning subtitles off deselects the track that
                // was chosen.
                if (next >= 0 && next < options.size()) ijk.selectTrack(options.get(next).index, true);
                else if (next >= 0 && current >= 0) ijk.selectTrack(options.get(current).index, false);
                showTrack(subtitles, labels, next);
            }
        } catch (Exception error) {
            showPlayer(engineName, error.getMessage());
        }
    }

    /** The index after the selected one; with none allowed, the list's size stands for none. */
    private static int next(List<Boolean> selected, boolean noneAllowed) {
        int slots = selected.size() + (noneAllowed ? 1 : 0);
        // An empty list returns -1 even when none is allowed, and showTrack then shows the
        // no-track label. Examples with none allowed: 3 subtitles with index 1 chosen give 2;
        // index 2 gives 3, meaning none; nothing chosen gives (3 + 1) % 4 = 0. For 2 audio tracks
        // with index 1 chosen, (1 + 1) % 2 = 0.
        if (selected.isEmpty()) return -1;
        int current = selected.indexOf(true);
        return ((current < 0 ? slots - 1 : current) + 1) % slots;
    }

    private void showTrack(boolean subtitles, List<String> labels, int chosen) {
        // -1 gives the no-track label, an index inside labels gives that label, and an index equal
        // to the size gives the off label.
        String label = chosen < 0 ? "yok" : chosen < labels.size() ? labels.get(chosen) : "kapalı";
        (subtitles ? subtitle : audioTrack).setText((subtitles ? "Altyazı: " : "Ses parçası: ") + label);
    }
}
