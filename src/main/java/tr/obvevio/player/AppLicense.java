/*
 * Keeps a random per-installation token, fetches a signed license proof for it from a license
 * service, and turns the stored proof into a State for the app. refresh posts the token, plus
 * optional review credentials, on one background thread. It verifies the signed reply, checks it
 * against the device clock, and stores the proof with its receipt time in shared preferences.
 * state() re-verifies that stored proof on every call. The checking and lastAttempt fields are
 * shared between callers and the worker thread; they limit the class to one request at a time and
 * throttle unforced requests.
 */
package tr.obvevio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppLicense {
    static final long DAY = 86_400_000L;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String token;
    private final String hash;
    /**
     * Volatile because the worker thread clears it while caller threads read it; lastAttempt holds
     * the elapsedRealtime of the last started request, with 0 meaning none yet.
     */
    private volatile boolean checking;
    private volatile long lastAttempt;

    interface Callback {
        void done(boolean accepted);
    }

    /**
     * known is set whenever any proof is stored, even one that later fails verification; active
     * and unlimited are set only after every check passes, and expiresAt 0 means the license has
     * no end date.
     */
    static final class State {
        boolean known;
        boolean active;
        boolean unlimited;
        boolean isTrial;
        boolean isReviewAccess;
        long expiresAt;
        String code = "";
        String message = "";
    }

    AppLicense(Context context) {
        prefs = context.getSharedPreferences("obvevio_player_prefs", Context.MODE_PRIVATE);
        String saved = prefs.getString("app_installation_token", "");
        // Any token that is not 64 lowercase hex characters, including the empty default on first
        // run, is replaced; `value & 255` makes each signed byte 0–255, so -1 prints as "ff"
        // rather than "ffffffff". The old proof is dropped because it was issued for the previous
        // token's hash.
        if (!saved.matches("[a-f0-9]{64}")) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder builder = new StringBuilder();
            for (byte value : random) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
            saved = builder.toString();
            prefs.edit().putString("app_installation_token", saved).remove("app_license_proof").apply();
        }
        token = saved;
        // A hashing failure becomes an unchecked exception, so construction fails rather than
        // leaving hash unset.
        try {
            hash = LicenseProof.installationHash(token);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Signature checking is delegated to LicenseProof.verify with the embedded key; the claims are
     * then checked, and callers treat any exception as a failed license. The validity window may
     * be at most 259,200,000 ms (three days): issuedAt 1,000 with validUntil 259,201,001 is
     * rejected by one millisecond.
     */
    private JSONObject verify(JSONObject envelope) throws Exception {
        byte[] payloadBytes = LicenseProof.verify(
                envelope.getString("payload"),
                envelope.getString("signature"),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3VWxLyKMpbTSGUcJbN4xIsMprmhtBI0cEAtIuDzoWZi0y3uUyvRQyMbS5xN3b4Rs6LcHg7TrpS9I1SAo8/PDmhdXaLrGtU+FlLeHLm1C1EpUhavLVr22mEQ8C/dSMQbuqCMOuMgBO6pAkTlivN+83wPMjUAGr0C2Ar0DeKScqSy55ETZGfxbK3c3LC33+usZKOGjss0j4dFS6JGE/jjy3kZ4WC8t3mfksaAQoDmDVne5EUTk/RQZ/I8jxUFy1qBoHEPnHPEF1OVyOEK24PQP49qmt3gWUuvgxzXu5hEJKLCu20y1CgKg1RqElrUC2SX3fnsP0vRxoEwJpZqGIffopQIDAQAB");
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        long issuedAt = payload.getLong("issuedAt");
        long validUntil = payload.getLong("validUntil");
        long licenseExpiresAt = payload.getLong("expiresAt");
        String status = payload.getString("status");
        if (payload.getInt("v") != 1
                || !"obvevio-android".equals(payload.getString("audience"))
                || !hash.equals(payload.getString("installationHash"))
                || !payload.getString("code").matches("SN-[A-F0-9]{4}-[A-F0-9]{4}")
                || issuedAt <= 0
                || validUntil <= issuedAt
                || validUntil - issuedAt > 259_200_000L
                || licenseExpiresAt < 0
                || !("active".equals(status) || "passive".equals(status))) {
            throw new SecurityException("Invalid license claims");
        }
        return payload;
    }

    State state() {
        State state = new State();
        String proof = prefs.getString("app_license_proof", "");
        if (proof.isEmpty()) return state;
        state.known = true;
        try {
            JSONObject payload = verify(new JSONObject(proof));
            state.code = payload.getString("code");
            long now = System.currentTimeMillis();
            // The proof is treated as stale in three cases: the clock is more than two minutes
            // behind the receipt time, more than five minutes behind issuedAt, or already at
            // validUntil. In each case the state stays known but inactive, and the message asks
            // for a refresh.
            if (now < prefs.getLong("app_license_received", 0) - 120_000L
                    || now < payload.getLong("issuedAt") - 300_000L
                    || now >= payload.getLong("validUntil")) {
                state.message = "Lisansı yenilemek için internete bağlanıp Lisansı kontrol et düğmesine basın.";
                return state;
            }
            state.expiresAt = payload.getLong("expiresAt");
            state.isTrial = payload.getBoolean("isTrial");
            state.isReviewAccess = payload.optBoolean("isReviewAccess", false);
            // Active needs status "active" and either no expiry or a future one. Example: status
            // active, expiresAt 0, isTrial true gives active true here and unlimited false, then
            // the next check resets active to false.
            state.active = "active".equals(payload.getString("status"))
                    && (state.expiresAt == 0 || state.expiresAt > now);
            state.unlimited = state.active && state.expiresAt == 0 && !state.isTrial
                    && !state.isReviewAccess;
            if (state.expiresAt == 0 && !state.unlimited) state.active = false;
            // Message precedence is passive, then inactive, then review access, then unlimited,
            // otherwise trial.
            state.message = "passive".equals(payload.getString("status"))
                    ? "Bu cihazın lisansı yönetici tarafından devre dışı bırakılmış."
                    : !state.active ? "Deneme veya lisans süreniz sona erdi."
                    : state.isReviewAccess ? "Google Play inceleme erişimi etkin"
                    : state.unlimited ? "Süresiz lisans etkin" : "Deneme lisansınız etkin";
        } catch (Exception ignored) {
            state.message = "Lisans doğrulanamadı. İnternete bağlanıp yeniden kontrol edin.";
        }
        return state;
    }

    boolean isChecking() { return checking; }

    boolean refresh(boolean force, Callback callback) {
        return refresh(force, null, null, callback);
    }

    /**
     * Review activation always forces a request, bypassing the throttle.
     */
    boolean activateReviewAccess(String username, String password, Callback callback) {
        return refresh(true, username, password, callback);
    }

    private boolean refresh(boolean force, String reviewUser, String reviewPass, Callback callback) {
        long now = SystemClock.elapsedRealtime();
        // Returns false without scheduling when a request is running, or when an unforced call
        // comes within 900,000 ms of the last start; last 1,000,000 and now 1,800,000 gives
        // 800,000, so it is skipped. elapsedRealtime is unaffected by wall-clock changes.
        if (checking || !force && lastAttempt != 0 && now - lastAttempt < 900_000L) return false;
        checking = true;
        lastAttempt = now;
        worker.execute(() -> {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                JSONObject request = new JSONObject()
                        .put("installationToken", token)
                        .put("trialStartedAt", prefs.getLong("trial_started_at", 0))
                        .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
                if (reviewUser != null && reviewPass != null) {
                    request.put("reviewUsername", reviewUser).put("reviewPassword", reviewPass);
                }
                connection = (HttpURLConnection) new URL(
                        "https://www.license-host.example/api/app/license")
                        .openConnection();
                // Redirects are not followed, so a 3xx reply fails the 200 check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                if (connection.getResponseCode() != 200) throw new IllegalStateException("License service unavailable");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[2048];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // Checked before each write, so the buffer never exceeds 16,384 bytes.
                        if (buffer.size() + read > 16_384) throw new SecurityException("License response too large");
                        buffer.write(chunk, 0, read);
                    }
                }
                JSONObject envelope = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                JSONObject payload = verify(envelope.getJSONObject("license"));
                long current = System.currentTimeMillis();
                // issuedAt must lie within five minutes of the device clock in either direction;
                // the receipt time stored next feeds the clock check in state().
                if (Math.abs(payload.getLong("issuedAt") - current) > 300_000L) throw new SecurityException("Device clock mismatch");
                prefs.edit().putString("app_license_proof", envelope.getJSONObject("license").toString())
                        .putLong("app_license_received", current).apply();
                success = true;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                checking = false;
                callback.done(success);
            }
        });
        return true;
    }

    /**
     * Interrupts any running request; the executor rejects tasks after this, so refresh is no
     * longer usable.
     */
    void close() { worker.shutdownNow(); }
}
