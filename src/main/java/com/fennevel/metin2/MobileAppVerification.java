/*
 * Answers a verifier's 32-byte challenge with a signature from an EC P-256 key held in the Android
 * keystore, posted as JSON over HTTPS on a background thread. An existing key is tried first. If
 * the verifier answers 404 for it, the key is deleted, a new one is generated with the challenge
 * as its attestation challenge, and its certificate chain is sent along. The caller polls for the
 * outcome: a 64-byte response, an empty array for rejection, or a one-byte array for an
 * unreachable verifier. begin, poll and reset share the single pending future under the class
 * lock.
 */
package com.fennevel.metin2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android half of the app verification flow: signs the challenge with a
 * keystore EC key and posts it, with the attestation chain on enrollment,
 * to the verifier.
 */
final class MobileAppVerification {
    private static final String TAG = "MobileAppVerification";
    private static final String ALIAS = "metin2-mobile-app-attestation-v1";
    /** Empty payload: the verification was rejected. */
    private static final byte[] REJECTED = new byte[0];
    /** Single-byte sentinel for a transport failure, not an attestation result. */
    private static final byte[] UNREACHABLE = new byte[] { 1 };
    /**
     * A single daemon worker runs verifications one at a time and does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "MobileAppVerification");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Guarded by the class lock. Null means nothing was started or the last result has already
     * been taken.
     */
    private static Future<byte[]> pending;

    private MobileAppVerification() {
    }

    static synchronized void begin(byte[] challenge, String endpoint) {
        // Any earlier verification is cancelled first, so only the latest challenge can produce a
        // result. A challenge that is not exactly 32 bytes leaves nothing pending, so the next
        // poll reports rejection.
        reset();
        if (challenge == null || challenge.length != 32) {
            return;
        }
        // Cloned so later changes to the caller's array cannot alter what gets signed.
        final byte[] cleanChallenge = challenge.clone();
        pending = EXECUTOR.submit(() -> {
            try {
                return verify(cleanChallenge, new URL(endpoint));
            } catch (IOException ex) {
                Log.w(TAG, "verifier unreachable: " + ex.getClass().getSimpleName());
                return UNREACHABLE;
            } catch (Exception ex) {
                // Local signing/key failures count as a rejected verification.
                Log.w(TAG, "device rejected: " + ex.getClass().getSimpleName() + ' '
                        + ex.getMessage());
                return REJECTED;
            }
        });
    }

    /** Returns the final result exactly once, or null while verification runs. */
    static synchronized byte[] poll() {
        // There are three outcomes. Nothing pending gives REJECTED, still running gives null, and
        // otherwise the result is returned and pending is cleared, so a second poll yields
        // REJECTED. A cancelled or failed future also gives REJECTED.
        if (pending == null) {
            return REJECTED;
        }
        if (!pending.isDone()) {
            return null;
        }
        try {
            return pending.get();
        } catch (Exception ex) {
            return REJECTED;
        } finally {
            pending = null;
        }
    }

    static synchronized void reset() {
        if (pending != null) {
            // Interrupts the worker if it is running. Any result it still produces is dropped,
            // because pending is cleared.
            pending.cancel(true);
        }
        pending = null;
    }

    private static byte[] verify(byte[] challenge, URL endpoint) throws Exception {
        // Non-HTTPS endpoints are refused before the keystore is touched, which also keeps the
        // HttpsURLConnection cast in post valid.
        if (!"https".equals(endpoint.getProtocol())) {
            return REJECTED;
        }
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // submit returns null only for a 404 on an existing key. Any other answer, rejection
        // included, is returned as is and the key is kept.
        if (keyStore.containsAlias(ALIAS)) {
            byte[] result = submit(keyStore, challenge, endpoint, false);
            if (result != null) {
                return result;
            }
            keyStore.deleteEntry(ALIAS);
        }

        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // Setting the challenge as the attestation challenge ties the new key's certificate chain
        // to this request. Enrollment then sends that chain.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge);
        generator.initialize(builder.build());
        generator.generateKeyPair();
        final byte[] enrolled = submit(keyStore, challenge, endpoint, true);
        // Enrollment cannot yield null, because post maps 404 to null only outside enrollment. The
        // fallback still guarantees a non-null result.
        return enrolled != null ? enrolled : REJECTED;
    }

    private static byte[] submit(KeyStore keyStore, byte[] challenge, URL endpoint,
            boolean includeChain) throws Exception {
        final Certificate leaf = keyStore.getCertificate(ALIAS);
        final byte[] encodedLeaf = leaf.getEncoded();
        // key_id is the SHA-256 of the leaf certificate's encoding, which identifies the key pair
        // to the verifier across requests.
        final byte[] keyId = MessageDigest.getInstance("SHA-256").digest(encodedLeaf);

        final Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey)keyStore.getKey(ALIAS, null));
        signer.update(challenge);

        final JSONObject body = new JSONObject();
        body.put("platform", "android");
        body.put("challenge", encode(challenge));
        body.put("key_id", encode(keyId));
        body.put("signature", encode(signer.sign()));
        if (includeChain) {
            final JSONArray chain = new JSONArray();
            for (Certificate certificate : keyStore.getCertificateChain(ALIAS)) {
                chain.put(encode(certificate.getEncoded()));
            }
            body.put("certificate_chain", chain);
        }
        final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Only IOException triggers the retry. The identical payload and signature are resent once
        // after 500 ms, and a second IOException reaches begin as unreachable.
        try {
            return post(endpoint, payload, includeChain);
        } catch (IOException first) {
            // One retry of the same request after a short pause.
            Log.w(TAG, "retrying verifier after " + first.getClass().getSimpleName());
            Thread.sleep(500);
            return post(endpoint, payload, includeChain);
        }
    }

    private static byte[] post(URL endpoint, byte[] payload, boolean enrollment)
            throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection)endpoint.openConnection();
        try {
            // Redirects are not followed, so a 3xx status ends up in the non-200 branch and is
            // rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            final int status = connection.getResponseCode();
            if (status == 404 && !enrollment) {
                // Unknown key: the caller deletes it and enrolls a new one.
                return null;
            }
            if (status != 200) {
                Log.w(TAG, "verifier answered " + status
                        + (enrollment ? " (enroll)" : " (assert)"));
            }
            // Server errors count as unreachable so they stay distinct from rejection. Any other
            // non-200 status, apart from the assert-time 404, is a rejection.
            if (status >= 500) {
                return UNREACHABLE;
            }
            // Only a 200 with exactly 64 bytes of body is a result.
            if (status != 200 || connection.getContentLength() != 64) {
                return REJECTED;
            }
            final byte[] response = new byte[64];
            try (InputStream input = connection.getInputStream()) {
                int offset = 0;
                // Loops because read may return fewer bytes per call. An early end of stream
                // rejects rather than returning a partly filled array.
                while (offset < response.length) {
                    final int read = input.read(response, offset, response.length - offset);
                    if (read < 0) {
                        return REJECTED;
                    }
                    offset += read;
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(byte[] value) {
        // NO_WRAP keeps each Base64 value free of line breaks inside the JSON strings.
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }
}
