/*
 * Tests the guard helpers directly: GuardWire packet layout, GuardSessionProof signing of a
 * challenge map, GuardCsr PEM and enrolment proofs, GuardCertificateVerifier chain checks, and
 * GuardDeviceIdentity key choice and repair over an in-memory Store. Each key is a fresh P-256
 * pair from ecKey. verifies() checks a signature with SHA256withECDSA over the exact
 * newline-joined ASCII text each test expects, so these tests pin the signed message format field
 * by field.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

public class GuardRulesTest {
    /**
     * Five distinct 64-character lowercase hex strings for the hex-valued fields; a field left
     * unchanged in the challenge map must match the value passed alongside it.
     */
    private static final String HEX_A = "a".repeat(64), HEX_B = "b".repeat(64), HEX_C = "c".repeat(64),
            HEX_D = "d".repeat(64), HEX_E = "e".repeat(64);

    private static KeyPair ecKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * The message is encoded as US-ASCII, so the expected text must match byte for byte, including
     * the trailing newline.
     */
    private static boolean verifies(KeyPair key, String message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key.getPublic());
        verifier.update(message.getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(signature);
    }

    @Test
    public void wireSlots() {
        byte[] packet = GuardWire.encode(226, HEX_A, "x");
        // 131 = 1 type byte + 65 + 65, which fits two 65-byte slots of 64 characters plus a
        // terminating zero; packet[65] and packet[67] are those zeros.
        assertEquals(131, packet.length);
        assertEquals((byte) 226, packet[0]);
        assertEquals(HEX_A, new String(packet, 1, 64, StandardCharsets.US_ASCII));
        assertEquals(0, packet[65]);
        assertEquals('x', packet[66]);
        assertEquals(0, packet[67]);
        // The total length depends on the packet type: 227 with two strings gives 2115 bytes, and
        // 228 with three gives 292.
        assertEquals(2115, GuardWire.encode(227, "a", "b").length);
        assertEquals(292, GuardWire.encode(228, "a", "b", "c").length);
        // Each case below is refused: 65 characters, an empty string, a non-ASCII character, the
        // wrong number of strings for 226, and the unknown type 225.
        assertThrows(IllegalArgumentException.class, () -> GuardWire.encode(226, HEX_A + "a", "x"));
        assertThrows(IllegalArgumentException.class, () -> GuardWire.encode(226, "", "x"));
        assertThrows(IllegalArgumentException.class, () -> GuardWire.encode(226, "ş", "x"));
        assertThrows(IllegalArgumentException.class, () -> GuardWire.encode(226, "a"));
        assertThrows(IllegalArgumentException.class, () -> GuardWire.encode(225, "a", "b"));
    }

    /**
     * Builds the challenge with sequence as a Long and a caller-chosen expires_at, matching the
     * expected values passed to sign.
     */
    private static Map<String, Object> challenge(long expiresAt) {
        Map<String, Object> challenge = new HashMap<>();
        challenge.put("protocol", "guard-session-v1");
        challenge.put("game_id", "dx9");
        challenge.put("connection_id", HEX_A);
        challenge.put("session_id", HEX_B);
        challenge.put("client_fingerprint", HEX_C);
        challenge.put("build_id", HEX_D);
        challenge.put("nonce", HEX_E);
        challenge.put("sequence", 7L);
        challenge.put("expires_at", expiresAt);
        return challenge;
    }

    @Test
    public void sessionProofBindingAndExpiryWindow() throws Exception {
        KeyPair key = ecKey();
        byte[] signature = GuardSessionProof.sign(key, challenge(112), "dx9", HEX_A, HEX_B, HEX_C, HEX_D, 100);
        // Signed fields in order: protocol, game, connection, session, fingerprint, build, then
        // sequence before nonce, then expires_at, each followed by a newline.
        assertTrue(verifies(key, "guard-session-v1\ndx9\n" + HEX_A + "\n" + HEX_B + "\n" + HEX_C + "\n" + HEX_D
                + "\n7\n" + HEX_E + "\n112\n", signature));
        // With now = 100 the test pins both edges: 99 and 112 are accepted, while 98 and 113 are
        // refused.
        GuardSessionProof.sign(key, challenge(99), "dx9", HEX_A, HEX_B, HEX_C, HEX_D, 100);
        for (long expiresAt : new long[] {98, 113})
            assertThrows(IllegalArgumentException.class,
                    () -> GuardSessionProof.sign(key, challenge(expiresAt), "dx9", HEX_A, HEX_B, HEX_C, HEX_D, 100));
        // The connection id in the challenge (HEX_A) differs from the expected value passed in
        // (HEX_E), so signing is refused.
        assertThrows(IllegalArgumentException.class,
                () -> GuardSessionProof.sign(key, challenge(112), "dx9", HEX_E, HEX_B, HEX_C, HEX_D, 100));
        Map<String, Object> extra = challenge(112);
        // An unknown extra key is enough to refuse the whole challenge.
        extra.put("debug", "1");
        assertThrows(IllegalArgumentException.class,
                () -> GuardSessionProof.sign(key, extra, "dx9", HEX_A, HEX_B, HEX_C, HEX_D, 100));
        Map<String, Object> fractional = challenge(112);
        // 7.0 is numerically equal to 7, but a Double sequence is still refused.
        fractional.put("sequence", 7.0);
        assertThrows(IllegalArgumentException.class,
                () -> GuardSessionProof.sign(key, fractional, "dx9", HEX_A, HEX_B, HEX_C, HEX_D, 100));
    }

    @Test
    public void csrRequestAndPemRules() throws Exception {
        KeyPair key = ecKey();
        String pem = GuardCsr.pem(key);
        // derFromPem must return DER that Bouncy Castle accepts as a PKCS#10 request.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(GuardCsr.derFromPem(pem));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key.getPublic())));
        assertArrayEquals(key.getPublic().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
        // Only LF line endings and no leading whitespace are accepted; CRLF and a leading space
        // are both refused.
        assertThrows(IllegalArgumentException.class, () -> GuardCsr.derFromPem(pem.replace("\n", "\r\n")));
        assertThrows(IllegalArgumentException.class, () -> GuardCsr.derFromPem(" " + pem));
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // Only EC keys are accepted; a 1024-bit RSA pair is refused.
        assertThrows(IllegalArgumentException.class, () -> GuardCsr.pem(rsa.generateKeyPair()));

        byte[] proof = GuardCsr.enrollmentProof(key, HEX_A, HEX_B, HEX_C);
        // The enrolment proof signs "guard-enrollment-v1" and the three hex values, each followed
        // by a newline.
        assertTrue(verifies(key, "guard-enrollment-v1\n" + HEX_A + "\n" + HEX_B + "\n" + HEX_C + "\n", proof));
        // Uppercase hex is refused, so the hex fields must be lowercase.
        assertThrows(IllegalArgumentException.class, () -> GuardCsr.enrollmentProof(key, HEX_A.toUpperCase(), HEX_B, HEX_C));
    }

    /**
     * The serial is notBefore, a negative pathLength omits basic constraints, key usage is always
     * critical, and extended key usage is added, non-critical, only when purposes are given.
     */
    private static X509Certificate certificate(String subject, KeyPair key, String issuer, KeyPair signer,
            long notBefore, long notAfter, int pathLength, int usage, KeyPurposeId... purposes) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(notBefore), new Date(notBefore), new Date(notAfter), new X500Name("CN=" + subject), key.getPublic());
        if (pathLength >= 0) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (purposes.length > 0) builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate())));
    }

    /**
     * Wraps the DER in 64-character LF-separated Base64 lines with a trailing newline, which is
     * the form derFromPem-style parsing accepts.
     */
    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
                .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    public void certificateChainVerification() throws Exception {
        KeyPair rootKey = ecKey(), issuerKey = ecKey(), device = ecKey();
        // now is cut to whole seconds because X.509 validity dates hold no milliseconds; notAfter
        // is 12 hours later (43,200,000 ms).
        long now = System.currentTimeMillis() / 1000 * 1000, notAfter = now + 12 * 3_600_000L;
        // Self-signed root valid for 10 days (864,000,000 ms) with path length 1; the issuer below
        // lasts 5 days with path length 0 and clientAuth.
        String root = pem(certificate("root", rootKey, "root", rootKey, now - 60_000, now + 864_000_000L, 1, KeyUsage.keyCertSign));
        String issuer = pem(certificate("issuer", issuerKey, "root", rootKey, now - 60_000, now + 432_000_000L, 0,
                KeyUsage.keyCertSign, KeyPurposeId.id_kp_clientAuth));
        // The leaf has no basic constraints, only digitalSignature and clientAuth, and it ends
        // exactly at notAfter.
        X509Certificate leaf = certificate("leaf", device, "issuer", issuerKey, now - 60_000, notAfter, -1,
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth);
        // The expected fingerprint is the lowercase hex SHA-256 of the leaf's DER encoding.
        String fingerprint = DataInstaller.hex(MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded()));
        // The expected end is passed in seconds (notAfter / 1000) and now in milliseconds; on
        // success the call returns the parsed leaf.
        assertEquals(leaf, GuardCertificateVerifier.verify(pem(leaf), issuer, root, device, fingerprint, notAfter / 1000, now, null));
        // A PEM flattened onto one line with escaped newlines still parses.
        assertEquals(leaf, GuardCertificateVerifier.parse(pem(leaf).replace("\n", "\\n"), null));
        // Two concatenated certificates are refused rather than reading the first one.
        assertThrows(IllegalArgumentException.class, () -> GuardCertificateVerifier.parse(pem(leaf) + pem(leaf), null));

        // Each entry holds the leaf PEM, a fragment of the expected error message, and the
        // fingerprint to pass in.
        List<String[]> refused = new ArrayList<>();
        refused.add(new String[] {pem(leaf), "fingerprint mismatch", HEX_A});
        // Adding serverAuth to an otherwise valid leaf fails the capability check.
        refused.add(new String[] {pem(certificate("leaf", device, "issuer", issuerKey, now - 60_000, notAfter, -1,
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth)), "capabilities", fingerprint});
        // A leaf for a different key, and below one lasting 2 days instead of 12 hours, both fail
        // with the same key-or-validity message.
        refused.add(new String[] {pem(certificate("leaf", ecKey(), "issuer", issuerKey, now - 60_000, notAfter, -1,
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth)), "key or validity mismatch", fingerprint});
        refused.add(new String[] {pem(certificate("leaf", device, "issuer", issuerKey, now - 60_000, now + 86_400_000L * 2, -1,
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_clientAuth)), "key or validity mismatch", fingerprint});
        for (String[] bad : refused) {
            // Any exception type passes here; only the message fragment is checked.
            Exception error = assertThrows(Exception.class, () -> GuardCertificateVerifier.verify(bad[0], issuer, root, device,
                    bad[2], notAfter / 1000, now, null));
            assertTrue(error.getMessage(), error.getMessage().contains(bad[1]));
        }
    }

    /** A keystore in memory whose keys can be given the authorizations a device reports. */
    private static final class Store implements GuardDeviceIdentity.Store {
        final Map<String, KeyPair> keys = new HashMap<>();
        /**
         * Authorizations are keyed by the KeyPair instance, so only pairs made through put have
         * any.
         */
        final Map<KeyPair, GuardDeviceIdentity.Authorizations> authorizations = new HashMap<>();
        /**
         * Records each alias passed to create, so a test can prove that no new key was made.
         */
        final List<String> created = new ArrayList<>();

        KeyPair put(String alias, String[] digests, int keySize) throws Exception {
            KeyPair key = ecKey();
            keys.put(alias, key);
            authorizations.put(key, new GuardDeviceIdentity.Authorizations(digests, 4, keySize, false));
            return key;
        }

        @Override public KeyPair load(String alias) { return keys.get(alias); }
        @Override public KeyPair create(String alias) throws Exception {
            created.add(alias);
            // Created keys allow the "NONE" digest as well as SHA-256, unlike some of the keys the
            // tests put in by hand.
            return put(alias, new String[] {"NONE", "SHA-256"}, 256);
        }
        @Override public GuardDeviceIdentity.Authorizations authorizations(KeyPair key) { return authorizations.get(key); }
        /**
         * Delegates to the real GuardDeviceIdentity.verifySigning, so signing with these keys is
         * actually exercised.
         */
        @Override public void verifySigning(KeyPair key) throws Exception { GuardDeviceIdentity.verifySigning(key); }
    }

    @Test
    public void deviceIdentityRepairAliases() throws Exception {
        String alias = GuardDeviceIdentity.aliasForLogin("oyuncu");
        // The alias is a fixed prefix plus 64 lowercase hex characters; an alias off this pattern
        // is refused.
        assertTrue(alias, alias.matches("gamepixel\\.guard\\.dx9\\.v2\\.[0-9a-f]{64}"));
        assertThrows(IllegalArgumentException.class, () -> GuardDeviceIdentity.getOrCreate("gamepixel.guard.dx9.v2.x", new Store()));

        Store fresh = new Store();
        GuardDeviceIdentity.KeyResult created = GuardDeviceIdentity.getOrCreate(alias, fresh);
        assertEquals(alias, created.alias);
        assertFalse(created.existing || created.repaired);
        // A second call finds the key it made the first time and reports it as existing.
        assertTrue(GuardDeviceIdentity.getOrCreate(alias, fresh).existing);

        // A primary without raw signing is kept; a signing .tls1 key serves in its place.
        Store previous = new Store();
        // Only SHA-256 is allowed for this primary, while the .tls1 key allows "NONE".
        previous.put(alias, new String[] {"SHA-256"}, 256);
        KeyPair tls1 = previous.put(alias + ".tls1", new String[] {"NONE"}, 256);
        GuardDeviceIdentity.KeyResult reused = GuardDeviceIdentity.getOrCreate(alias, previous);
        assertSame(tls1, reused.pair);
        assertTrue(reused.existing && reused.repaired);
        assertTrue(previous.created.isEmpty());

        // Otherwise a .tls2 key is made once and then reused.
        Store repair = new Store();
        repair.put(alias, new String[] {"SHA-256"}, 256);
        repair.put(alias + ".tls1", new String[] {"SHA-256"}, 256);
        // Neither key allows "NONE", so a .tls2 key is created; the next call finds it, and create
        // runs only once in total.
        GuardDeviceIdentity.KeyResult made = GuardDeviceIdentity.getOrCreate(alias, repair);
        assertEquals(alias + ".tls2", made.alias);
        assertTrue(made.repaired && !made.existing);
        assertTrue(GuardDeviceIdentity.getOrCreate(alias, repair).existing);
        assertEquals(1, repair.created.size());

        Store wrongSize = new Store();
        // A 384-bit key with "NONE" allowed is refused with GeneralSecurityException instead of
        // being repaired, and no key is created.
        wrongSize.put(alias, new String[] {"NONE"}, 384);
        assertThrows(GeneralSecurityException.class, () -> GuardDeviceIdentity.getOrCreate(alias, wrongSize));
        assertTrue(wrongSize.created.isEmpty());
    }
}
