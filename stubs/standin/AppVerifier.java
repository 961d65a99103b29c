/*
 * Stand-in for the app verifier, the maker's server, which can't be had: a small HTTPS server on
 * loopback. A request with certificate_chain enrols the leaf's public key under key_id, which must
 * be the SHA-256 of the leaf's DER. Every request's challenge signature (SHA256withECDSA) is then
 * checked against the enrolled key: an unknown key_id gets 404, a bad signature 403, and a good one
 * 200 with 64 bytes, this server's own Ed25519 signature of challenge + key_id.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppVerifier implements AutoCloseable {
    private final Map<String, PublicKey> enrolled = new ConcurrentHashMap<>();
    private final KeyPair own = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    private final HttpsServer server;

    /** Serves on a free loopback port with the PKCS#12 key store made by tls-cert.sh. */
    public AppVerifier(String keyStorePath) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStorePath)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/v1/verify";
    }

    /** Forgets every enrolled key, as a verifier that lost its records would. */
    public void forget() {
        enrolled.clear();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] challenge = Base64.getDecoder().decode(request.getString("challenge"));
            byte[] keyId = Base64.getDecoder().decode(request.getString("key_id"));
            String id = Base64.getEncoder().encodeToString(keyId);
            JSONArray chain = request.optJSONArray("certificate_chain");
            if (chain != null) {
                byte[] leaf = Base64.getDecoder().decode(chain.getString(0));
                if (!Arrays.equals(keyId, MessageDigest.getInstance("SHA-256").digest(leaf))) {
                    reply(exchange, 403, new byte[0]);
                    return;
                }
                enrolled.put(id, ((X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(leaf))).getPublicKey());
            }
            PublicKey key = enrolled.get(id);
            if (key == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(challenge);
            if (!verifier.verify(Base64.getDecoder().decode(request.getString("signature")))) {
                reply(exchange, 403, new byte[0]);
                return;
            }
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(own.getPrivate());
            signer.update(challenge);
            signer.update(keyId);
            reply(exchange, 200, signer.sign());
        } catch (Exception error) {
            try {
                reply(exchange, 400, new byte[0]);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
