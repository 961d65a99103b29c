/*
 * Sends JSON POST requests to a fixed set of session endpoints over mutual TLS 1.3, trusting only
 * one pinned self-signed root and presenting a device certificate chain. The constructor checks
 * the settings and the root, then builds an SSLContext from DeviceKeyManager and RootTrustManager.
 * post reuses one lazily created socket factory and records the server's clock offset from the
 * reply's Date header. It then sorts failures into retryable Transient errors and
 * CertificateException rejections. A HandshakeProbe shared by both managers records how far each
 * handshake got, and that record goes into the message of wrapped I/O failures.
 */
package com.fennevel.metin2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class GuardHttp {
    /**
     * 8192 bytes, applied both to the outgoing body and to the accumulated reply.
     */
    private static final int MAX_REPLY = 8 * 1024;
    /**
     * One day (86400 seconds); Date headers further from local time than this leave the stored
     * offset unchanged.
     */
    private static final long MAX_CLOCK_OFFSET_SECONDS = 24L * 60L * 60L;
    /**
     * Static, so every instance shares it and the last accepted reply wins; it is zero until a
     * reply with a usable Date header arrives.
     */
    private static volatile long clockOffsetSeconds;
    private final String host;
    private final int port;
    private final SSLContext tls;
    private final HandshakeProbe probe = new HandshakeProbe();
    private volatile SSLSocketFactory factory;

    /**
     * Whole seconds: local time of 1000 s with an offset of -5 gives 995.
     */
    static long serverNowSeconds() {
        return System.currentTimeMillis() / 1000L + clockOffsetSeconds;
    }

    GuardHttp(String host, int port, String rootPem,
            X509Certificate deviceCertificate,
            X509Certificate caCertificate,
            KeyPair devicePair, Provider provider) throws Exception {
        // The host pattern allows only letters, digits, dots and hyphens, so no port, user info or
        // path can reach the URL through it.
        if (host == null || !host.matches("[A-Za-z0-9.-]{1,253}") || port < 1
                || port > 65535 || deviceCertificate == null
                || caCertificate == null
                || devicePair == null || devicePair.getPrivate() == null
                || provider == null) {
            throw new IllegalArgumentException("Invalid Guard TLS configuration");
        }
        this.host = host;
        this.port = port;
        X509Certificate root = GuardCertificateVerifier.parse(rootPem, provider);
        root.checkValidity();
        // The root must be a self-signed CA with the keyCertSign usage bit set.
        boolean[] usage = root.getKeyUsage();
        // Index 5 of the key usage array is keyCertSign; getBasicConstraints returns -1 for a
        // non-CA certificate.
        if (!root.getSubjectX500Principal().equals(root.getIssuerX500Principal())
                || root.getBasicConstraints() < 0 || usage == null
                || usage.length <= 5 || !usage[5]) {
            throw new CertificateException("Invalid Guard operator root");
        }
        // Checks that the root's signature matches its own public key.
        root.verify(root.getPublicKey(), provider);
        tls = SSLContext.getInstance("TLSv1.3", provider);
        tls.init(
                new KeyManager[] {
                    new DeviceKeyManager(deviceCertificate, caCertificate, devicePair, probe)
                },
                new TrustManager[] { new RootTrustManager(root, provider, probe) },
                null);
    }

    /**
     * Only the five whitelisted paths are accepted; returns the parsed reply or throws Transient
     * for retryable conditions.
     */
    JSONObject post(String path, JSONObject request) throws Exception {
        if (path == null || !path.matches("/v1/session/(challenge|prove|ready|state|fail)")
                || request == null) {
            throw new IllegalArgumentException("Invalid Guard service request");
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > MAX_REPLY) {
            throw new IllegalArgumentException("Guard request too large");
        }
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https", host, port, path).openConnection();
        // Concurrent first calls may each assign a factory from the same context; volatile makes
        // the assigned value visible to later calls.
        if (factory == null) {
            factory = tls.getSocketFactory();
        }
        connection.setSSLSocketFactory(factory);
        // Host name checking runs in addition to the pinned-root trust check, so the leaf must
        // also name this host.
        connection.setHostnameVerifier(
                HttpsURLConnection.getDefaultHostnameVerifier());
        connection.setConnectTimeout(2_500);
        connection.setReadTimeout(2_500);
        // Redirects are not followed, so the body is never sent to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Sends an exact Content-Length taken from the already size-checked body.
        connection.setFixedLengthStreamingMode(body.length);
        // Once the whole reply has been read the connection is left open for reuse.
        boolean closed = false;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Returns 0 when the header is missing or unparsable, which skips the offset update.
            long serverMillis = connection.getHeaderFieldDate("Date", 0L);
            if (serverMillis > 0L) {
                // Truncates both sides to seconds: server 10500 ms and local 3900 ms give 10 - 3 =
                // 7.
                long offset = serverMillis / 1_000L - System.currentTimeMillis() / 1_000L;
                if (Math.abs(offset) <= MAX_CLOCK_OFFSET_SECONDS) {
                    clockOffsetSeconds = offset;
                }
            }
            // Server errors, timeouts and rate limiting count as retryable rather than as a
            // rejection.
            if (status >= 500 || status == 408 || status == 429) {
                throw new Transient("Guard service busy (" + status + ")", null);
            }
            String type = connection.getContentType();
            // Accepts exactly application/json or that type followed by parameters, such as a
            // charset.
            if (status != 200 || type == null
                    || (!type.equals("application/json") && !type.startsWith("application/json;"))) {
                // CertificateException is not an IOException, so this rejection passes through the
                // catch blocks unwrapped.
                throw new CertificateException("Guard service rejected session request");
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before writing, so the total never exceeds the limit: 8000
                    // buffered plus a 1024-byte chunk throws.
                    if (reply.size() + read > MAX_REPLY) {
                        throw new CertificateException("Guard response too large");
                    }
                    reply.write(chunk, 0, read);
                }
            }
            // Set before parsing, so a malformed JSON body does not disconnect a connection whose
            // reply was fully read.
            closed = true;
            return new JSONObject(reply.toString(StandardCharsets.UTF_8.name()));
        } catch (Transient e) {
            throw e;
        } catch (IOException e) {
            // Handshake failures, including trust-manager rejections surfaced as SSL exceptions,
            // and read timeouts end up here with the probe state attached.
            throw new Transient("Guard TLS trace " + probe.summary(), e);
        } finally {
            if (!closed) connection.disconnect();
        }
    }

    static final class Transient extends IOException {
        Transient(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Offers a single alias for EC key types only, backed by a fixed leaf-then-CA chain and the
     * device private key.
     */
    private static final class DeviceKeyManager extends X509ExtendedKeyManager {
        private static final String ALIAS = "guard-device";
        private final X509Certificate[] chain;
        private final KeyPair pair;
        private final HandshakeProbe probe;

        DeviceKeyManager(X509Certificate certificate, X509Certificate ca,
                KeyPair pair, HandshakeProbe probe) {
            this.chain = new X509Certificate[] { certificate, ca };
            this.pair = pair;
            this.probe = probe;
        }

        @Override
        public String[] getClientAliases(String type, Principal[] issuers) {
            probe.aliasRequested = true;
            // This path only ever sets ecOffered, whereas the choose methods overwrite it with the
            // current result.
            if ("EC".equals(type)) probe.ecOffered = true;
            return "EC".equals(type) ? new String[] { ALIAS } : null;
        }

        @Override
        public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) {
            probe.aliasRequested = true;
            probe.ecOffered = types != null && Arrays.asList(types).contains("EC");
            return probe.ecOffered ? ALIAS : null;
        }

        @Override
        public String chooseEngineClientAlias(
                String[] types, Principal[] issuers, SSLEngine engine) {
            probe.aliasRequested = true;
            probe.ecOffered = types != null && Arrays.asList(types).contains("EC");
            return probe.ecOffered ? ALIAS : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            if (ALIAS.equals(alias)) probe.certificateRead = true;
            // Returns a copy so the JSSE side cannot alter the stored array.
            return ALIAS.equals(alias) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            if (ALIAS.equals(alias)) probe.keyRead = true;
            return ALIAS.equals(alias) ? pair.getPrivate() : null;
        }

        /**
         * Always returns null: the context is only used for client connections.
         */
        @Override
        public String[] getServerAliases(String type, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    /**
     * Flags written by the key and trust managers during handshakes; volatile so the thread
     * building the error message sees them.
     */
    private static final class HandshakeProbe {
        volatile boolean aliasRequested;
        volatile boolean ecOffered;
        volatile boolean certificateRead;
        volatile boolean keyRead;
        volatile boolean serverTrustChecked;
        volatile boolean serverTrustPassed;

        /**
         * For example, "alias=1,ec=1,cert=1,key=1,server=1/0" means the client presented its chain
         * but the server chain was checked and refused.
         */
        String summary() {
            return "alias=" + (aliasRequested ? 1 : 0)
                    + ",ec=" + (ecOffered ? 1 : 0)
                    + ",cert=" + (certificateRead ? 1 : 0)
                    + ",key=" + (keyRead ? 1 : 0)
                    + ",server=" + (serverTrustChecked ? 1 : 0)
                    + "/" + (serverTrustPassed ? 1 : 0);
        }
    }

    private static final class RootTrustManager implements X509TrustManager {
        /**
         * The serverAuth extended key usage OID.
         */
        private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
        private final X509Certificate root;
        private final Provider provider;
        private final HandshakeProbe probe;

        RootTrustManager(X509Certificate root, Provider provider, HandshakeProbe probe) {
            this.root = root;
            this.provider = provider;
            this.probe = probe;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Always rejects: this manager is only meant to authenticate servers.
            throw new CertificateException("Client certificate verification is server-owned");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            probe.serverTrustChecked = true;
            try {
                // Accepts one or two certificates whose leaf is issued directly under the root's
                // name and is not a CA.
                if (chain == null || chain.length < 1 || chain.length > 2
                        || chain[0] == null
                        || !chain[0].getIssuerX500Principal().equals(
                        root.getSubjectX500Principal())
                        || chain[0].getBasicConstraints() != -1) {
                    throw new CertificateException("Unexpected Guard server chain");
                }
                X509Certificate leaf = chain[0];
                // An optional second certificate must be byte-for-byte identical to the pinned
                // root.
                if (chain.length == 2
                        && !Arrays.equals(chain[1].getEncoded(), root.getEncoded())) {
                    throw new CertificateException("Unexpected Guard server root");
                }
                leaf.checkValidity();
                List<String> eku = leaf.getExtendedKeyUsage();
                // The leaf must carry exactly one extended key usage, and it must be serverAuth.
                if (eku == null || eku.size() != 1
                        || !SERVER_AUTH.equals(eku.get(0))) {
                    throw new CertificateException("Guard server certificate is not serverAuth-only");
                }
                // The signature check against the root key is what actually ties the leaf to the
                // root; the name checks above only pre-filter.
                leaf.verify(root.getPublicKey(), provider);
                probe.serverTrustPassed = true;
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException("Guard server chain validation failed", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Tells the server that only certificates issued under the pinned root are acceptable.
            return new X509Certificate[] { root };
        }
    }
}
