/*
 * Builds a PKCS #10 certificate request by assembling DER by hand, and parses back only the exact
 * PEM layout it produces. Signing works by hashing in Java and then signing the raw digest with
 * the EC key. pem and enrollmentProof both sign through sign, while der and join are the encoding
 * helpers behind pem.
 */
package com.fennevel.metin2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

final class GuardCsr {
    /**
     * Content bytes of the signature algorithm OID, which pem wraps in an OBJECT IDENTIFIER inside
     * a SEQUENCE.
     */
    private static final byte[] ECDSA_SHA256_OID = {
        0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02
    };

    private GuardCsr() {}

    /** Creates a minimal PKCS #10 request with an empty subject and no attributes. */
    static String pem(KeyPair keyPair) throws Exception {
        // Only EC keys are accepted because the request always declares the OID above and signs
        // through sign's ECDSA path.
        if (!"EC".equals(keyPair.getPublic().getAlgorithm())) {
            throw new IllegalArgumentException("Guard CSR requires an EC public key");
        }
        // CertificationRequestInfo is made of version INTEGER 0, an empty subject SEQUENCE, the
        // key's encoded SubjectPublicKeyInfo and an empty [0] tag for attributes.
        byte[] version = der(0x02, new byte[] {0});
        byte[] emptySubject = der(0x30, new byte[0]);
        byte[] emptyAttributes = der(0xa0, new byte[0]);
        byte[] requestInfo = der(0x30, join(version, emptySubject,
                keyPair.getPublic().getEncoded(), emptyAttributes));
        byte[] signature = sign(keyPair, requestInfo);
        byte[] algorithm = der(0x30, der(0x06, ECDSA_SHA256_OID));
        // The BIT STRING begins with a zero unused-bits byte, followed by the DER ECDSA signature.
        byte[] bits = der(0x03, join(new byte[] {0}, signature));
        byte[] request = der(0x30, join(requestInfo, algorithm, bits));
        // Base64 lines are 64 characters separated by LF, the layout that derFromPem requires.
        return "-----BEGIN CERTIFICATE REQUEST-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(request) + "\n"
                + "-----END CERTIFICATE REQUEST-----\n";
    }

    /** Converts this class' canonical CSR PEM to DER; rejects any surrounding or internal junk. */
    static byte[] derFromPem(String pem) {
        final String header = "-----BEGIN CERTIFICATE REQUEST-----\n";
        final String footer = "\n-----END CERTIFICATE REQUEST-----\n";
        // The markers include their newlines, so CRLF line endings, a missing final newline or any
        // extra text fail.
        if (pem == null || !pem.startsWith(header) || !pem.endsWith(footer)) {
            throw new IllegalArgumentException("Invalid Guard CSR PEM");
        }
        String body = pem.substring(header.length(), pem.length() - footer.length());
        if (!body.matches("[A-Za-z0-9+/=\\n]+")) {
            throw new IllegalArgumentException("Invalid Guard CSR encoding");
        }
        // The MIME decoder skips the LF separators that the check above allowed.
        return Base64.getMimeDecoder().decode(body);
    }

    /** Signs the enrollment binding made of three lowercase SHA-256 hex values. */
    static byte[] enrollmentProof(KeyPair keyPair, String identity, String csrSha256,
            String nonce) throws Exception {
        // Each value must be 64 lowercase hex characters. The signed message is a fixed label line
        // followed by the three values, with every line ended by LF.
        if (!hex64(identity) || !hex64(csrSha256) || !hex64(nonce)) {
            throw new IllegalArgumentException("Invalid enrollment binding");
        }
        return sign(keyPair, ("guard-enrollment-v1\n" + identity + "\n"
                + csrSha256 + "\n" + nonce + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] sign(KeyPair keyPair, byte[] data) throws Exception {
        // Hashing first and then signing with NONEwithECDSA gives the same DER signature format as
        // SHA256withECDSA, while the key only needs DIGEST_NONE authorization.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(digest);
        return signature.sign();
    }

    private static boolean hex64(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static byte[] der(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths under 128 use the short form; longer ones use 0x81 or 0x82 followed by one or
        // two length bytes, so 300 bytes yields 0x82 0x01 0x2c. write(int) keeps only the low 8
        // bits, which provides the masking. Lengths of 65536 or more throw.
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else if (value.length < 0x10000) {
            out.write(0x82);
            out.write(value.length >>> 8);
            out.write(value.length);
        } else {
            throw new IllegalArgumentException("DER object too large");
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
