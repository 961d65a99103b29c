/*
 * Parses a signed release catalog and checks it before the installer may use it. The constructor
 * verifies the signature over the decoded document bytes and refuses a release that needs a newer
 * app with ApkRequired. It then validates every file entry and every chunk and exposes them as
 * fields. publicKey turns the configured key string into the RSA key that the constructor needs,
 * compareVersions orders version strings, and checkPath is the rule applied to every path the
 * catalog names. Any failed check throws, so a MobileCatalog that was constructed has passed all
 * of them.
 */
package com.fennevel.metin2;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed release catalog: {"catalog":"<base64 document>","signature":"<base64 SHA256withRSA
 * of exactly those document bytes>"}. The signature is checked before anything in the document
 * is used.
 */
final class MobileCatalog {
    /**
     * An IOException subtype, so callers can tell "app too old for this release" apart from other
     * catalog failures.
     */
    static class ApkRequired extends IOException {
        ApkRequired(String message) {
            super(message);
        }
    }

    final String version;
    final JSONObject document;
    /**
     * Keyed by relative path, in the document's own key order. Each value has a non-negative size
     * and a 64-character lowercase hex sha256.
     */
    final Map<String, JSONObject> files = new LinkedHashMap<>();
    /**
     * Kept as raw JSON after validation. Each chunk has a hex sha256, a non-negative size, a kind,
     * and content paths that all appear in files.
     */
    final JSONArray chunks;

    MobileCatalog(byte[] bytes, PublicKey key, int apkVersion) throws Exception {
        JSONObject signed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The signature covers these decoded bytes, and the document is parsed from the same
        // bytes, so no unverified text is ever read.
        byte[] content = Base64.getDecoder().decode(signed.getString("catalog"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(content);
        if (!verifier.verify(Base64.getDecoder().decode(signed.getString("signature"))))
            throw new IOException("Güncelleme listesinin imzası doğrulanamadı");
        document = new JSONObject(new String(content, StandardCharsets.UTF_8));
        version = document.getString("version");
        // Checked before files and chunks, so an app that is too old gets ApkRequired rather than
        // a parse error. Example: min_apk 105 with apkVersion 104 throws; a missing min_apk counts
        // as 0.
        if (document.optInt("min_apk", 0) > apkVersion)
            throw new ApkRequired("Bu sürüm için uygulamanın güncellenmesi gerekiyor. Lütfen yeni sürümü yükleyin.");
        JSONObject listed = document.getJSONObject("files");
        for (Iterator<String> paths = listed.keys(); paths.hasNext();) {
            String path = paths.next();
            checkPath(path);
            JSONObject entry = listed.getJSONObject(path);
            // The pattern accepts only lowercase hex of exactly 64 characters, so an uppercase or
            // shortened hash is refused.
            if (entry.getLong("size") < 0 || !entry.getString("sha256").matches("[0-9a-f]{64}"))
                throw new IOException("Katalog girdisi geçersiz: " + path);
            files.put(path, entry);
        }
        chunks = document.getJSONArray("chunks");
        for (int i = 0; i < chunks.length(); i++) {
            JSONObject chunk = chunks.getJSONObject(i);
            JSONArray parts = chunk.getJSONArray("content");
            String kind = chunk.getString("kind");
            // The hash names the chunk's URL and part file, so it must be plain hex.
            if (!chunk.getString("sha256").matches("[0-9a-f]{64}") || chunk.getLong("size") < 0
                    || !kind.equals("zip") && !(kind.equals("range") && parts.length() == 1))
                throw new IOException("Katalog parçası geçersiz");
            for (int j = 0; j < parts.length(); j++) {
                String path = parts.getJSONObject(j).getString("path");
                checkPath(path);
                // A chunk may fill only files listed above, so its content can never add a path
                // that skipped the file checks.
                if (!files.containsKey(path)) throw new IOException("Katalogda olmayan dosya: " + path);
            }
        }
    }

    /**
     * The key string is a base64 BCRYPT_RSAKEY_BLOB: "RSA1", then little-endian 32-bit BitLength,
     * cbPublicExp, cbModulus, cbPrime1 and cbPrime2, then the exponent and the modulus as
     * big-endian unsigned bytes. Private blobs and trailing bytes are refused.
     */
    static PublicKey publicKey(String base64) throws Exception {
        // The header integers are little-endian; the exponent and modulus bytes are read as raw
        // arrays afterwards.
        ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        // 24 bytes is the header: a 4-byte magic plus five 32-bit fields.
        if (blob.remaining() < 24) throw new IllegalArgumentException("Invalid public key blob");
        byte[] magic = new byte[4];
        blob.get(magic);
        int bits = blob.getInt(), exponentLength = blob.getInt(), modulusLength = blob.getInt();
        // Both prime lengths must be 0, which refuses private blobs, and bits must match the
        // modulus length: for example, 2048 bits needs a 256-byte modulus. The remaining bytes
        // must be exactly the exponent plus the modulus.
        if (!Arrays.equals(magic, "RSA1".getBytes(StandardCharsets.US_ASCII)) || blob.getInt() != 0
                || blob.getInt() != 0 || exponentLength <= 0 || modulusLength <= 0
                || bits != modulusLength * 8 || blob.remaining() != exponentLength + modulusLength)
            throw new IllegalArgumentException("Invalid public key blob");
        byte[] exponent = new byte[exponentLength];
        byte[] modulus = new byte[modulusLength];
        blob.get(exponent).get(modulus);
        // Signum 1 reads the bytes as unsigned, so a modulus whose first byte has the high bit set
        // is not taken as negative.
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    }

    /** Dot-separated numbers compared numerically; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A non-numeric part makes parseLong throw. Example: "4.0.9" against "4.1" matches on
            // 4, then 0 < 1 returns -1 before the third part is read.
            long x = i < left.length ? Long.parseLong(left[i]) : 0;
            long y = i < right.length ? Long.parseLong(right[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** A relative '/'-separated path with no empty, "." or ".." part and no backslash. */
    static void checkPath(String path) throws IOException {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0)
            throw new IOException("Geçersiz dosya yolu: " + path);
        // The -1 limit keeps trailing empty strings, so "pack/" yields an empty part and is
        // refused, just as "pack//x" is.
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Geçersiz dosya yolu: " + path);
    }
}
