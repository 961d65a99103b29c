/*
 * Tests Metin2Activity's static secure-store calls and its asynchronous app-verification calls,
 * with DeviceKeyStore installed before each activity is built. Verification is started with
 * mobileAppVerificationBegin and then polled until mobileAppVerificationPoll returns non-null. The
 * tests check the length of each result and read the AndroidKeyStore entry under ALIAS to see
 * whether a run enrolled a new certificate or reused the old one.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppVerifier;
import standin.DeviceKeyStore;

/** The secure store and app verification through Metin2Activity's static calls, with the device keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * Key-store alias whose certificate the tests compare between runs to tell reuse from
     * re-enrolment.
     */
    private static final String ALIAS = "metin2-mobile-app-attestation-v1";
    private Metin2Activity activity;

    @Before
    public void createActivity() {
        // Runs before the activity is built, so the activity is created with DeviceKeyStore
        // already in place.
        DeviceKeyStore.install();
        activity = Robolectric.buildActivity(Metin2Activity.class).setup().get();
    }

    @Test
    public void secureStoreKeepsValuesEncrypted() {
        byte[] secret = "oturum-anahtari-1234".getBytes(StandardCharsets.UTF_8);
        assertTrue(Metin2Activity.secureStoreSet("session", secret));
        assertArrayEquals(secret, Metin2Activity.secureStoreGet("session"));
        String stored = activity.getSharedPreferences("secure-store", Context.MODE_PRIVATE).getString("session", "");
        // The stored value is checked both as stored and after Base64 decoding, so it can be
        // neither the plain text nor just its Base64 form.
        assertFalse(stored.contains("oturum"));
        assertFalse(new String(Base64.getDecoder().decode(stored), StandardCharsets.ISO_8859_1).contains("oturum"));
        assertTrue(Metin2Activity.secureStoreDelete("session"));
        assertNull(Metin2Activity.secureStoreGet("session"));
        // A key that was never set reads back as null, the same as a deleted one.
        assertNull(Metin2Activity.secureStoreGet("never-set"));
    }

    @Test
    public void appVerificationEnrolsReusesAndReEnrols() throws Exception {
        try (AppVerifier verifier = new AppVerifier("target/tls/server.p12")) {
            // A 32-byte challenge against a running verifier yields a 64-byte result.
            assertEquals(64, verify(new byte[32], verifier.url()).length);
            Certificate first = keyStore().getCertificate(ALIAS);
            assertEquals(64, verify(new byte[32], verifier.url()).length);
            // The second run must reuse the same certificate rather than enrol again.
            assertEquals(first, keyStore().getCertificate(ALIAS));

            verifier.forget();
            // After forget() the next run still succeeds, but the test expects a different
            // certificate under ALIAS.
            assertEquals(64, verify(new byte[32], verifier.url()).length);
            assertNotEquals(first, keyStore().getCertificate(ALIAS));
        }
    }

    @Test
    public void appVerificationErrorResults() throws Exception {
        // A 31-byte challenge gives an empty result, even though port 9 on localhost is
        // unreachable.
        assertEquals(0, verify(new byte[31], "https://localhost:9/").length);
        String closed;
        try (AppVerifier verifier = new AppVerifier("target/tls/server.p12")) {
            closed = verifier.url();
        }
        // The URL of a closed verifier gives the one-byte result {1}, which is distinct from the
        // empty result for a bad challenge.
        assertArrayEquals(new byte[] {1}, verify(new byte[32], closed));

        Metin2Activity.mobileAppVerificationBegin(new byte[32], closed);
        Metin2Activity.mobileAppVerificationReset();
        // Reset after begin makes the next poll return an empty array rather than null, so a
        // polling loop stops.
        assertEquals(0, Metin2Activity.mobileAppVerificationPoll().length);
    }

    /**
     * Polls every 20 ms for at most 30,000 ms, which is 1,500 polls; a null poll means the result
     * is still pending.
     */
    private static byte[] verify(byte[] challenge, String url) throws InterruptedException {
        Metin2Activity.mobileAppVerificationBegin(challenge, url);
        for (int waited = 0; waited < 30_000; waited += 20) {
            byte[] result = Metin2Activity.mobileAppVerificationPoll();
            if (result != null) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("no verification result");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
