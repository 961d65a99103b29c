/*
 * Stand-in for the data server's release tooling, which is the maker's and can't be had: turns a
 * folder of game files into what the data server serves (latest.android and
 * chunks/<sha256>.bin) and into the game ZIP package beside it. Files larger than the chunk size
 * become range chunks; smaller ones are packed together into zip chunks. The catalog is signed
 * with a key of its own, made on first use and kept beside the release as <release>.key; its
 * public half, in the form of BuildConfig.MOBILE_PUBLIC_KEY, is written to <release>.pub.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads every file under the source folder in path order, records its size and SHA-256 hex, and
 * cuts it into chunks: a file longer than chunkSize becomes range chunks of chunkSize bytes with a
 * shorter last one, while smaller files go into a zip that is closed as one chunk once its packed
 * bytes reach chunkSize. Each chunk is written as chunks/<sha256>.bin and listed with its kind and
 * content. The catalog JSON is signed with SHA256withRSA by a 3072-bit key kept as PKCS#8 in
 * <release>.key, then stored base64 with its signature in latest.android, which the ZIP package
 * holds with every chunk.
 */
public final class ReleaseMaker {
    private ReleaseMaker() {}

    /** Makes the release and returns the signing key's public half as a BuildConfig key string. */
    public static String make(File source, File release, String version, int minApk, String notes,
            int chunkSize) throws Exception {
        File chunkDir = new File(release, "chunks");
        chunkDir.mkdirs();
        TreeMap<String, File> sources = new TreeMap<>();
        list(source, "", sources);
        JSONObject files = new JSONObject();
        JSONArray chunks = new JSONArray();
        List<File> chunkFiles = new ArrayList<>();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        ZipOutputStream zip = null;
        JSONArray zipContent = new JSONArray();
        for (String path : sources.keySet()) {
            byte[] content = Files.readAllBytes(sources.get(path).toPath());
            files.put(path, new JSONObject().put("size", content.length).put("sha256", sha256(content)));
            if (content.length > chunkSize) {
                for (int offset = 0; offset < content.length; offset += chunkSize) {
                    int length = Math.min(chunkSize, content.length - offset);
                    byte[] piece = new byte[length];
                    System.arraycopy(content, offset, piece, 0, length);
                    chunks.put(chunk(piece, "range", new JSONArray().put(new JSONObject().put("path", path)
                            .put("offset", offset).put("length", length).put("total", content.length)), chunkDir, chunkFiles));
                }
                continue;
            }
            if (zip == null) zip = new ZipOutputStream(packed);
            zip.putNextEntry(new ZipEntry(path));
            zip.write(content);
            zip.closeEntry();
            zipContent.put(new JSONObject().put("path", path));
            if (packed.size() >= chunkSize) {
                zip.close();
                chunks.put(chunk(packed.toByteArray(), "zip", zipContent, chunkDir, chunkFiles));
                packed.reset();
                zip = null;
                zipContent = new JSONArray();
            }
        }
        if (zip != null) {
            zip.close();
            chunks.put(chunk(packed.toByteArray(), "zip", zipContent, chunkDir, chunkFiles));
        }
        byte[] document = new JSONObject().put("version", version).put("min_apk", minApk).put("notes", notes)
                .put("files", files).put("chunks", chunks).toString().getBytes(StandardCharsets.UTF_8);
        KeyPair key = key(new File(release.getParentFile(), release.getName() + ".key"));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(document);
        byte[] catalog = new JSONObject().put("catalog", Base64.getEncoder().encodeToString(document))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(release, "latest.android").toPath(), catalog);
        try (ZipOutputStream archive = new ZipOutputStream(new FileOutputStream(
                new File(release.getParentFile(), release.getName() + ".zip")))) {
            archive.putNextEntry(new ZipEntry("latest.android"));
            archive.write(catalog);
            for (File chunk : chunkFiles) {
                archive.putNextEntry(new ZipEntry("chunks/" + chunk.getName()));
                archive.write(Files.readAllBytes(chunk.toPath()));
            }
        }
        String publicKey = blob((RSAPrivateCrtKey) key.getPrivate());
        Files.write(new File(release.getParentFile(), release.getName() + ".pub").toPath(),
                publicKey.getBytes(StandardCharsets.US_ASCII));
        return publicKey;
    }

    private static void list(File directory, String prefix, TreeMap<String, File> result) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) list(child, prefix + child.getName() + "/", result);
            else result.put(prefix + child.getName(), child);
        }
    }

    private static JSONObject chunk(byte[] bytes, String kind, JSONArray content, File chunkDir,
            List<File> chunkFiles) throws Exception {
        String hash = sha256(bytes);
        File file = new File(chunkDir, hash + ".bin");
        Files.write(file.toPath(), bytes);
        chunkFiles.add(file);
        return new JSONObject().put("sha256", hash).put("size", bytes.length).put("kind", kind).put("content", content);
    }

    private static KeyPair key(File file) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (!file.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072);
            Files.write(file.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
        }
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
        return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(
                privateKey.getModulus(), privateKey.getPublicExponent())), privateKey);
    }

    /** The BCRYPT_RSAKEY_BLOB of the public half, base64. */
    private static String blob(RSAPrivateCrtKey key) {
        byte[] exponent = unsigned(key.getPublicExponent());
        byte[] modulus = unsigned(key.getModulus());
        ByteBuffer blob = ByteBuffer.allocate(24 + exponent.length + modulus.length).order(ByteOrder.LITTLE_ENDIAN);
        blob.put("RSA1".getBytes(StandardCharsets.US_ASCII)).putInt(modulus.length * 8)
                .putInt(exponent.length).putInt(modulus.length).putInt(0).putInt(0).put(exponent).put(modulus);
        return Base64.getEncoder().encodeToString(blob.array());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] != 0) return bytes;
        byte[] trimmed = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
        return trimmed;
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }
}
