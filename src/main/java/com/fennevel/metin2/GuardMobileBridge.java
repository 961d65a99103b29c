/*
 * Drives a device-certificate handshake for one login, then keeps a server-side session lease
 * alive. begin prepares a per-login key on the identity thread. It either reuses a cached
 * certificate that still verifies or builds a signing request, and onGrant and onResult continue
 * enrollment on that same thread. onBinding runs the challenge, proof and lease polling on the
 * session thread. All output leaves as byte packets in a shared queue that the caller drains with
 * poll, and a shared generation counter lets each asynchronous step drop its packets and failures
 * once begin or reset has started a newer round.
 */
package com.fennevel.metin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class GuardMobileBridge {
    private static final String TAG = "GuardMobile";
    /**
     * Each executor has a single thread, so identity steps run strictly in submission order and
     * session work runs one task at a time.
     */
    private static final ExecutorService IDENTITY =
            Executors.newSingleThreadExecutor(task -> new Thread(task, "guard-identity"));
    private static final ExecutorService SESSION =
            Executors.newSingleThreadExecutor(task -> new Thread(task, "guard-session"));
    /**
     * Packets wait here for the caller: queue adds them, poll drains them in order, and begin and
     * reset empty the queue.
     */
    private static final ConcurrentLinkedQueue<Packet> OUTGOING = new ConcurrentLinkedQueue<>();
    private static volatile Context app;
    private static volatile Future<?> sessionTask;
    private static volatile long generation;
    /**
     * Identity of the current round; it is published only after its key is ready, and the later
     * callbacks read it.
     */
    private static volatile Identity current;
    /**
     * Last summary written by fail for the current round; begin clears it, reset does not.
     */
    private static volatile String failure;
    private GuardMobileBridge() {}
    /**
     * Must run before any persistence, because preferences() throws while app is still null.
     */
    static void initialize(Context context) { app = context.getApplicationContext(); }

    static void begin(String login) {
        // When the build flag is off nothing is queued, so poll keeps returning null.
        if (!enabled()) return;
        // Bumping the counter first makes any task still running for an older round discard its
        // packets and failures.
        final long epoch = generation += 1;
        stopSession();
        current = null;
        failure = null;
        OUTGOING.clear();
        IDENTITY.execute(() -> {
            try {
                // The login is checked on the worker, so a bad one is reported through failure
                // rather than thrown to the caller; 1 to 64 characters are accepted.
                if (login == null || login.isEmpty() || login.length() > 64)
                    throw new IllegalArgumentException("Missing authenticated account name");
                Provider provider = GuardCryptoProvider.create();
                GuardDeviceIdentity.KeyResult key = GuardDeviceIdentity.getOrCreate(
                        GuardDeviceIdentity.aliasForLogin(login));
                StartupDiagnostics.record(app, "Guard key " + (key.existing ? "existing" : "new")
                        + (key.repaired ? "; TLS authorization repaired" : "")
                        + "; raw signing and SHA256 verification passed");
                Identity next = new Identity(key.alias, key.pair, provider);
                // A newer begin or reset during key setup wins, and this round then publishes
                // nothing.
                if (epoch != generation) return;
                current = next;
                // A cached certificate that still verifies skips enrollment, and its packet is
                // queued without requiring an encrypted link.
                if (loadCertificate(next)) {
                    queue(epoch, false, GuardWire.encode(226, next.fingerprint, ""));
                    return;
                }
                // Without a usable cache the round starts enrollment, and poll holds the request
                // packet back until the link is encrypted.
                next.csr = GuardCsr.pem(key.pair);
                // Hash of the CSR's DER encoding; enrollment grants must echo it.
                next.csrHash = hex(MessageDigest.getInstance("SHA-256")
                        .digest(GuardCsr.derFromPem(next.csr)));
                queue(epoch, true, GuardWire.encode(227, "", next.csr));
            } catch (Exception exception) { fail(epoch, "identity", exception); }
        });
    }

    /**
     * Only the head packet is returned; if it needs an encrypted link and encrypted is false, the
     * result is null and later packets wait too, so queue order is kept.
     */
    static byte[] poll(boolean encrypted) {
        Packet packet = OUTGOING.peek();
        if (packet == null || packet.needsAuthentication && !encrypted) return null;
        OUTGOING.poll();
        return packet.bytes;
    }

    static void onGrant(String enrollmentId, String code, String csrHash, long expiresAt) {
        // The round is captured on the calling thread, so a grant that arrives after begin or
        // reset is rejected inside the task.
        final long epoch = generation;
        IDENTITY.execute(() -> {
            try {
                Identity identity = current;
                long now = System.currentTimeMillis() / 1000;
                // The grant must match the pending request hash and expire within (now - 300, now
                // + 360] seconds; with now = 1000, 700 is rejected, 1360 accepted and 1361
                // rejected.
                if (epoch != generation || identity == null || identity.csr == null
                        || !identity.csrHash.equals(csrHash)
                        || expiresAt <= now - 300 || expiresAt - now > 360)
                    throw new IllegalArgumentException("Stale or mismatched Guard enrollment grant");
                // The proof ties the enrollment id, CSR hash and code to the device key.
                byte[] proof = GuardCsr.enrollmentProof(
                        identity.key, enrollmentId, csrHash, code);
                // The enrollment answer also waits for an encrypted link.
                queue(epoch, true, GuardWire.encode(228, enrollmentId, code, hex(proof)));
            } catch (Exception exception) { fail(epoch, "grant", exception); }
        });
    }

    static void onResult(String fingerprint, String leafPem, String chainPem, long expiresAt) {
        final long epoch = generation;
        IDENTITY.execute(() -> {
            try {
                Identity identity = current;
                // csr is set only while enrollment is pending, so a second result, or one for a
                // cached identity, is refused.
                if (epoch != generation || identity == null || identity.csr == null)
                    throw new IllegalArgumentException("Unsolicited Guard enrollment result");
                // The leaf is checked against the build's enrollment root, this device's key, the
                // given fingerprint and the expiry before anything is stored.
                identity.leaf = GuardCertificateVerifier.verify(leafPem, chainPem,
                        enrollmentRoot(), identity.key, fingerprint, expiresAt,
                        System.currentTimeMillis(), identity.provider);
                identity.issuer = GuardCertificateVerifier.parse(chainPem, identity.provider);
                identity.fingerprint = fingerprint;
                // Clearing the request ends enrollment for this identity, and later results fail
                // the check above.
                identity.csr = null;
                identity.csrHash = null;
                SharedPreferences.Editor edit = preferences().edit();
                edit.putString(identity.alias + ".leaf", leafPem);
                edit.putString(identity.alias + ".issuer", chainPem);
                edit.putString(identity.alias + ".fingerprint", fingerprint);
                edit.putLong(identity.alias + ".expiry", expiresAt);
                // commit writes synchronously and reports failure, so an unsaved certificate stops
                // the round instead of being announced.
                if (!edit.commit()) throw new IllegalStateException("Guard certificate could not be saved");
                StartupDiagnostics.record(app, "Guard certificate saved");
                // The identity now has a leaf, which onBinding requires, and the same announcement
                // as the cached path is queued.
                queue(epoch, false, GuardWire.encode(226, fingerprint, ""));
            } catch (Exception exception) { fail(epoch, "certificate", exception); }
        });
    }

    static void onBinding(String game, String connection, String session,
                          String fingerprint, String build) {
        final long epoch = generation;
        // Cancelling first interrupts any earlier session loop before the new task is queued on
        // the single session thread.
        stopSession();
        sessionTask = SESSION.submit(() -> {
            try {
                Identity identity = current;
                // Only the dx9 game, the current fingerprint and this build's id are accepted, and
                // only after a certificate is loaded.
                if (epoch != generation || identity == null || identity.leaf == null
                        || !"dx9".equals(game)
                        || !identity.fingerprint.equals(fingerprint)
                        || !BuildConfig.GUARD_BUILD_ID.equals(build))
                    throw new IllegalArgumentException("Guard session binding mismatch");
                GuardHttp http = new GuardHttp(BuildConfig.GUARD_SERVICE_HOST, BuildConfig.GUARD_SERVICE_PORT,
                        operatorRoot(), identity.leaf, identity.issuer, identity.key, identity.provider);
                int attempts = 0;
                long proofExpiry;
                while (true) {
                    try {
                        proofExpiry = prove(http, identity, game, connection, session, fingerprint, build);
                        break;
                    } catch (GuardHttp.Transient transientError) {
                        // A transient error is retried three times, after pauses of 700, 1400 and
                        // 2100 ms, for four attempts in all; the fourth failure, or a newer round,
                        // ends the task.
                        if (attempts++ >= 3 || epoch != generation) throw transientError;
                        Thread.sleep(700L * attempts);
                    }
                }
                boolean renewed = false;
                // The loop polls until the round changes, every 3 s normally and every 1 s after a
                // transient error.
                while (epoch == generation) {
                    Thread.sleep(renewed ? 1000 : 3000);
                    if (epoch != generation) return;
                    try {
                        JSONObject response = http.post("/v1/session/state", new JSONObject()
                                .put("session_id", session)
                                .put("connection_id", connection));
                        if (!response.getBoolean("live")) throw new IllegalStateException("Guard lease ended");
                        // The known lease end only moves forward; a missing lease_until counts as
                        // 0 and leaves it unchanged.
                        proofExpiry = Math.max(proofExpiry, response.optLong("lease_until", 0));
                        // When pending is true, another proof is run and its lease end is merged
                        // the same way.
                        if (response.getBoolean("pending"))
                            proofExpiry = Math.max(proofExpiry, prove(
                                    http, identity, game, connection, session, fingerprint, build));
                        renewed = false;
                    } catch (GuardHttp.Transient transientError) {
                        // Transport glitches may be retried only until the lease itself ends.
                        if (GuardHttp.serverNowSeconds() >= proofExpiry) throw new IllegalStateException(
                                "Guard service unreachable for a whole lease", transientError);
                        renewed = true;
                    }
                }
            } catch (InterruptedException cancelled) {
                // stopSession interrupts the sleep to cancel the loop; the interrupt flag is
                // restored and no failure is recorded.
                Thread.currentThread().interrupt();
            } catch (Exception exception) {
                fail(epoch, "session", exception);
            }
        });
    }

    static void reset() {
        // Unlike begin, reset leaves failure as it was, so the last error can still be read.
        generation += 1;
        stopSession();
        current = null;
        OUTGOING.clear();
    }
    static String failure() { return failure; }

    /**
     * Returns true only when all three cached strings exist, the expiry is more than 12 hours
     * ahead and the chain verifies again. Every other outcome is recorded as a diagnostic and
     * returns false, which sends begin into enrollment.
     */
    private static boolean loadCertificate(Identity identity) {
        try {
            SharedPreferences preferences = preferences();
            String leaf = preferences.getString(identity.alias + ".leaf", null);
            String issuer = preferences.getString(identity.alias + ".issuer", null);
            String fingerprint = preferences.getString(identity.alias + ".fingerprint", null);
            long expires = preferences.getLong(identity.alias + ".expiry", 0);
            if (leaf == null || issuer == null || fingerprint == null) {
                StartupDiagnostics.record(app, "Guard cache missing");
                return false;
            }
            // 43200 s is 12 hours: with now = 100000, an expiry of 143200 is refused and 143201 is
            // accepted.
            if (expires <= System.currentTimeMillis() / 1000 + 43_200L) {
                StartupDiagnostics.record(app, "Guard cache near expiry");
                return false;
            }
            identity.leaf = GuardCertificateVerifier.verify(leaf, issuer,
                    enrollmentRoot(), identity.key, fingerprint, expires,
                    System.currentTimeMillis(), identity.provider);
            identity.issuer = GuardCertificateVerifier.parse(issuer, identity.provider);
            identity.fingerprint = fingerprint;
            StartupDiagnostics.record(app, "Guard cache valid");
            return true;
        } catch (Exception exception) {
            // Guard verification messages are reported as they are; any other error only by class name.
            String reason = exception.getMessage();
            // Verification messages that start with Invalid Guard or Guard certificate are kept as
            // they are; any other error is reduced to its class name.
            if (!(exception instanceof IllegalArgumentException) || reason == null
                    || (!reason.startsWith("Invalid Guard") && !reason.startsWith("Guard certificate")))
                reason = exception.getClass().getSimpleName();
            StartupDiagnostics.record(app, "Guard cache invalid: " + reason);
            return false;
        }
    }

    /**
     * Runs challenge, prove and ready in that order and fails on any refusal. It returns the lease
     * end from the prove answer, or 0 if that answer has none.
     */
    private static long prove(GuardHttp http, Identity identity, String game,
                              String connection, String session, String fingerprint,
                              String build) throws Exception {
        JSONObject raw = http.post("/v1/session/challenge", new JSONObject().put("session_id", session));
        // The challenge must have exactly nine keys, and all nine are copied so the size check in
        // GuardSessionProof.sign passes; a missing or wrongly typed key makes the getter throw.
        if (raw.length() != 9) throw new IllegalArgumentException("Unexpected Guard challenge");
        Map<String, Object> challenge = new HashMap<>();
        for (String field : new String[] {"protocol", "game_id", "connection_id", "session_id",
                "client_fingerprint", "build_id", "nonce"})
            challenge.put(field, raw.getString(field));
        challenge.put("sequence", raw.getLong("sequence"));
        challenge.put("expires_at", raw.getLong("expires_at"));
        byte[] signature = GuardSessionProof.sign(identity.key, challenge, game, connection,
                session, fingerprint, build, GuardHttp.serverNowSeconds());
        JSONObject accepted = http.post("/v1/session/prove", new JSONObject()
                .put("session_id", session).put("signature", hex(signature)));
        if (!accepted.getBoolean("accepted")) throw new IllegalStateException("Guard proof rejected");
        JSONObject ready = http.post("/v1/session/ready", new JSONObject()
                .put("session_id", session).put("connection_id", connection));
        if (!ready.getBoolean("ready")) throw new IllegalStateException("Guard ready rejected");
        return accepted.optLong("lease_until", 0);
    }

    private static SharedPreferences preferences() {
        Context context = app;
        // Without initialize, every persistence step fails with this message.
        if (context == null) throw new IllegalStateException("Guard activity not initialized");
        return context.getSharedPreferences("guard-device-certificates", Context.MODE_PRIVATE);
    }
    /**
     * Both roots are stored Base64-encoded in BuildConfig and are decoded to ASCII text on each
     * call.
     */
    private static String operatorRoot() {
        return new String(Base64.getDecoder().decode(
                BuildConfig.GUARD_OPERATOR_CA_BASE64), StandardCharsets.US_ASCII);
    }
    private static String enrollmentRoot() {
        return new String(Base64.getDecoder().decode(
                BuildConfig.GUARD_ENROLLMENT_CA_BASE64), StandardCharsets.US_ASCII);
    }
    /**
     * Produces lowercase hex, two chars per byte. Masking with 0xff turns a negative byte into 0
     * to 255; byte 0xab gives 171, 171 >>> 4 = 10 -> 'a' and 171 & 15 = 11 -> 'b'.
     */
    private static String hex(byte[] value) {
        char[] chars = new char[value.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < value.length; i++) {
            int item = value[i] & 0xff;
            chars[i * 2] = digits[item >>> 4];
            chars[i * 2 + 1] = digits[item & 15];
        }
        return new String(chars);
    }
    private static void queue(long epoch, boolean encrypted, byte[] packet) {
        // Packets from a superseded round are dropped without notice.
        if (epoch == generation) OUTGOING.add(new Packet(encrypted, packet));
    }
    private static void stopSession() {
        Future<?> task = sessionTask;
        // The field is cleared before cancelling, so no later call sees the cancelled task.
        sessionTask = null;
        if (task != null) task.cancel(true);
    }
    private static void fail(long epoch, String stage, Exception exception) {
        // Failures of superseded rounds are ignored, so they cannot overwrite the current round's
        // state.
        if (epoch != generation) return;
        // Summarise up to four levels of the cause chain with sanitized, truncated messages.
        StringBuilder message = new StringBuilder(stage);
        Throwable cause = exception;
        for (int level = 0; cause != null && level < 4; level++, cause = cause.getCause()) {
            message.append(level == 0 ? ": " : " <- ").append(cause.getClass().getSimpleName());
            String detail = cause.getMessage();
            if (detail != null && !detail.isEmpty()) {
                // Characters other than letters, digits, space and . , : ; _ ( ) / - become '?',
                // and each detail is cut to 120 chars, giving for example session:
                // IllegalStateException (Guard lease ended); the full exception still goes to the
                // log.
                detail = detail.replaceAll("[^\\p{Alnum} .,:;_()/-]", "?");
                message.append(" (").append(detail, 0, Math.min(120, detail.length())).append(')');
            }
        }
        failure = message.toString();
        Log.w(TAG, "Guard " + stage + " failed", exception);
    }

    private static final class Packet {
        /**
         * Holds queue's encrypted flag; poll checks it.
         */
        final boolean needsAuthentication;
        final byte[] bytes;
        Packet(boolean needsAuthentication, byte[] bytes) {
            this.needsAuthentication = needsAuthentication;
            this.bytes = bytes;
        }
    }

    /**
     * Per-round key and certificate state; the volatile fields are written on the identity thread
     * and read on the session thread.
     */
    private static final class Identity {
        final String alias;
        final KeyPair key;
        final Provider provider;
        volatile X509Certificate leaf;
        volatile X509Certificate issuer;
        volatile String fingerprint;
        volatile String csr;
        volatile String csrHash;
        Identity(String alias, KeyPair key, Provider provider) {
            this.alias = alias;
            this.key = key;
            this.provider = provider;
        }
    }

    /**
     * Only begin checks this flag; the callbacks run regardless of it.
     */
    static boolean enabled() { return BuildConfig.GUARD_ENABLED; }
}
