/*
 * Parses PEM certificates and checks a three-certificate chain (self-signed root, intermediate
 * issuer, leaf) against a caller-supplied key pair, SHA-256 fingerprint and expiry time. verify
 * passes each PEM through parseNamed, which wraps parse. It then checks validity dates, how the
 * chain links and what each certificate may do, then the signatures, and last the leaf's key,
 * lifetime and fingerprint. It returns the leaf only when every check passes. A failure surfaces
 * as an exception, and no state is kept between calls.
 */
package com.fennevel.metin2;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

final class GuardCertificateVerifier {
    /**
     * Extended key usage OID for TLS client authentication; the issuer and the leaf must each
     * carry it as their sole extended usage.
     */
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    /**
     * Validity is checked at now plus five minutes. A certificate whose notBefore lies up to five
     * minutes ahead of the local clock passes, while one expiring within the next five minutes
     * fails.
     */
    private static final long CLOCK_SLACK_MS = 5L * 60L * 1000L;
    /**
     * Upper bound on the leaf's notAfter minus notBefore: 86,460 seconds, which is one day plus
     * sixty seconds.
     */
    private static final long MAX_LIFETIME_MS = 86460L * 1000L;

    private GuardCertificateVerifier() {}

    /**
     * Accepts one PEM certificate of at most 2048 characters whose decoded DER is 1 to 1536 bytes.
     * Shape errors become IllegalArgumentException, while a malformed DER body fails inside the
     * certificate factory with that factory's own exception.
     */
    static X509Certificate parse(String pem, Provider provider) throws Exception {
        if (pem == null || pem.length() == 0 || pem.length() > 2048) {
            throw new IllegalArgumentException("Invalid Guard certificate PEM");
        }
        // Literal backslash-n pairs become newlines only when the text has no real newline, so a
        // single-line value turns into a multi-line one. A PEM with real newlines keeps any
        // backslash text and then fails the character check.
        pem = pem.indexOf('\n') < 0 && pem.contains("\\n")
                ? pem.replace("\\n", "\n") : pem;
        // CRLF and lone CR become LF and the ends are trimmed, so the header and footer tests see
        // the exact markers at both ends.
        pem = pem.replace("\r\n", "\n").replace('\r', '\n').trim();
        String header = "-----BEGIN CERTIFICATE-----";
        String footer = "-----END CERTIFICATE-----";
        if (!pem.startsWith(header) || !pem.endsWith(footer)) {
            throw new IllegalArgumentException("Invalid Guard certificate PEM");
        }
        String body = pem.substring(header.length(), pem.length() - footer.length());
        // Only Base64 characters, padding and whitespace may sit between the markers; the
        // whitespace is stripped before decoding.
        if (!body.matches("[A-Za-z0-9+/=\\s]+")) {
            throw new IllegalArgumentException("Invalid Guard certificate PEM");
        }
        final byte[] certificate;
        try {
            certificate = Base64.getDecoder().decode(body.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException decodeError) {
            throw new IllegalArgumentException("Invalid Guard certificate PEM", decodeError);
        }
        if (certificate.length == 0 || certificate.length > 1536) {
            throw new IllegalArgumentException("Invalid Guard certificate PEM");
        }
        // A null provider uses the platform default X.509 factory.
        CertificateFactory factory = provider == null
                ? CertificateFactory.getInstance("X.509")
                : CertificateFactory.getInstance("X.509", provider);
        ByteArrayInputStream stream = new ByteArrayInputStream(certificate);
        X509Certificate parsed = (X509Certificate) factory.generateCertificate(stream);
        // generateCertificate consumes only the first certificate, so leftover bytes mean a second
        // certificate or junk was appended, and these are rejected instead of ignored.
        if (stream.available() != 0) {
            throw new IllegalArgumentException("Trailing Guard certificate data");
        }
        return parsed;
    }

    /**
     * Rethrows parse's IllegalArgumentException with the certificate's role and counts of line
     * feeds, carriage returns and backslash-n pairs. For example, the four characters a,
     * backslash, n, b report length=4,lf=0,cr=0,escaped=1. The PEM text itself is left out of the
     * message.
     */
    private static X509Certificate parseNamed(String pem, Provider provider, String name)
            throws Exception {
        try {
            return parse(pem, provider);
        } catch (IllegalArgumentException error) {
            int lineFeed = 0;
            int carriageReturn = 0;
            int escapedNewline = 0;
            if (pem != null) {
                for (int index = 0; index < pem.length(); index++) {
                    if (pem.charAt(index) == '\n') {
                        lineFeed++;
                    }
                    if (pem.charAt(index) == '\r') {
                        carriageReturn++;
                    }
                    if (pem.charAt(index) == '\\'
                            && index + 1 < pem.length()
                            && pem.charAt(index + 1) == 'n') {
                        escapedNewline++;
                    }
                }
            }
            throw new IllegalArgumentException("Invalid Guard " + name + " PEM (length="
                    + (pem == null ? 0 : pem.length()) + ",lf=" + lineFeed
                    + ",cr=" + carriageReturn + ",escaped=" + escapedNewline + ")", error);
        }
    }

    static X509Certificate verify(String leafPem, String issuerPem, String rootPem,
            KeyPair expectedKeyPair, String expectedFingerprint,
            long expectedNotAfterSeconds, long nowMillis, Provider provider) throws Exception {
        // The fingerprint must be 64 lowercase hex characters, the same form hex() produces, so a
        // differently cased value can never match later.
        if (expectedKeyPair == null || expectedKeyPair.getPublic() == null
                || expectedFingerprint == null
                || !expectedFingerprint.matches("[0-9a-f]{64}") || nowMillis < 0) {
            throw new IllegalArgumentException("Invalid Guard certificate context");
        }
        // All three PEMs are parsed before any date or chain check, so a malformed certificate is
        // reported ahead of a validity failure.
        X509Certificate root = parseNamed(rootPem, provider, "root");
        X509Certificate issuer = parseNamed(issuerPem, provider, "issuer");
        X509Certificate leaf = parseNamed(leafPem, provider, "leaf");
        Date checkedAt = new Date(nowMillis + CLOCK_SLACK_MS);
        root.checkValidity(checkedAt);
        issuer.checkValidity(checkedAt);
        leaf.checkValidity(checkedAt);
        // For the links, the root must be self-issued, the issuer named by the root and the leaf
        // by the issuer. getBasicConstraints returns -1 for a non-CA and the path length
        // otherwise. So the root must allow at least one CA below it, the issuer must allow
        // exactly zero, and the leaf must not be a CA.
        if (!root.getSubjectX500Principal().equals(root.getIssuerX500Principal())
                || !issuer.getIssuerX500Principal().equals(root.getSubjectX500Principal())
                || !leaf.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
                || root.getBasicConstraints() < 1
                || issuer.getBasicConstraints() != 0
                || leaf.getBasicConstraints() != -1
                || !hasKeyCertSign(root) || !hasKeyCertSign(issuer)
                || !hasOnlyDigitalSignature(leaf)
                || !clientAuthOnly(issuer) || !clientAuthOnly(leaf)) {
            throw new IllegalArgumentException("Invalid Guard certificate chain or capabilities");
        }
        // Signatures are checked top-down, including the root's self-signature, because matching
        // names alone does not prove that each certificate was signed by the one above it.
        verifySignature(root, root, provider);
        verifySignature(issuer, root, provider);
        verifySignature(leaf, issuer, provider);
        // The leaf must hold the expected public key, expire no later than its issuer and stay
        // within MAX_LIFETIME_MS. Its notAfter, truncated to whole seconds, must also equal
        // expectedNotAfterSeconds; for example, 1700000000999 ms matches 1700000000.
        if (!Arrays.equals(leaf.getPublicKey().getEncoded(),
                expectedKeyPair.getPublic().getEncoded())
                || leaf.getNotAfter().getTime() > issuer.getNotAfter().getTime()
                || leaf.getNotAfter().getTime() - leaf.getNotBefore().getTime() > MAX_LIFETIME_MS
                || leaf.getNotAfter().getTime() / 1000L != expectedNotAfterSeconds) {
            throw new IllegalArgumentException("Guard certificate key or validity mismatch");
        }
        // The fingerprint is the SHA-256 of the leaf's full DER encoding, compared as lowercase
        // hex.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded());
        if (!hex(digest).equals(expectedFingerprint)) {
            throw new IllegalArgumentException("Guard certificate fingerprint mismatch");
        }
        return leaf;
    }

    private static void verifySignature(X509Certificate subject, X509Certificate issuer,
            Provider provider) throws Exception {
        if (provider == null) {
            subject.verify(issuer.getPublicKey());
        } else {
            subject.verify(issuer.getPublicKey(), provider);
        }
    }

    /**
     * Key usage bit 5 is keyCertSign; a missing extension or a short array counts as not set.
     */
    private static boolean hasKeyCertSign(X509Certificate certificate) {
        boolean[] usage = certificate.getKeyUsage();
        return usage != null && usage.length > 5 && usage[5];
    }

    /**
     * Requires bit 0, digitalSignature, with every other key usage bit clear.
     */
    private static boolean hasOnlyDigitalSignature(X509Certificate certificate) {
        boolean[] usage = certificate.getKeyUsage();
        if (usage == null || !usage[0]) {
            return false;
        }
        for (int i = 1; i < usage.length; i++) {
            if (usage[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing extension fails, and so does any extra usage, even alongside client
     * authentication.
     */
    private static boolean clientAuthOnly(X509Certificate certificate) throws Exception {
        List<String> usages = certificate.getExtendedKeyUsage();
        return usages != null && usages.size() == 1 && CLIENT_AUTH.equals(usages.get(0));
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, byte 0xAB gives
     * current 171, then table[10] 'a' and table[11] 'b'.
     */
    private static String hex(byte[] value) {
        final char[] table = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int current = value[index] & 0xff;
            output[index * 2] = table[current >>> 4];
            output[index * 2 + 1] = table[current & 0x0f];
        }
        return new String(output);
    }
}
