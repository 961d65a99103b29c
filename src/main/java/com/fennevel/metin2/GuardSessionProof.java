/*
 * Builds the exact text a session proof signs and signs it with the device key. Before signing, it
 * checks that the server challenge names this game, connection, session, client fingerprint and
 * build, and that the challenge is still fresh.
 */
package com.fennevel.metin2;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;

final class GuardSessionProof {
    private GuardSessionProof() {}

    static byte[] sign(KeyPair key, Map<String, ?> challenge, String game, String connectionId,
                       String sessionId, String fingerprint, String buildId, long now)
            throws Exception {
        // The challenge must hold exactly nine entries, with protocol guard-session-v1 and ids
        // equal to the caller's values; the ids and the nonce must each be 64 lowercase hex chars.
        if (challenge == null || challenge.size() != 9
                || !"guard-session-v1".equals(challenge.get("protocol"))
                || !validGame(game) || !hex64(connectionId) || !hex64(sessionId)
                || !hex64(fingerprint) || !hex64(buildId)
                || !game.equals(challenge.get("game_id"))
                || !connectionId.equals(challenge.get("connection_id"))
                || !sessionId.equals(challenge.get("session_id"))
                || !fingerprint.equals(challenge.get("client_fingerprint"))
                || !buildId.equals(challenge.get("build_id"))
                || !hex64(challenge.get("nonce")))
            throw new IllegalArgumentException("Guard challenge binding mismatch");
        long sequence = unsignedInteger(challenge.get("sequence"));
        long expiresAt = unsignedInteger(challenge.get("expires_at"));
        // The expiry must lie in (now - 2, now + 12]: with now = 500, 498 fails, 512 passes and
        // 513 fails. sequence may be at most 1,000,000.
        if (sequence > 1_000_000 || now < 0 || expiresAt <= now - 2 || expiresAt - now > 12)
            throw new IllegalArgumentException("Guard challenge expired or malformed");
        // Closed schema and closed order: adding, removing, or retyping any value changes this message.
        String proof = "guard-session-v1\n" + game + '\n' + connectionId + '\n'
                + sessionId + '\n' + fingerprint + '\n' + buildId + '\n'
                + sequence + '\n' + challenge.get("nonce") + '\n' + expiresAt + '\n';
        return GuardCsr.sign(key, proof.getBytes(StandardCharsets.US_ASCII));
    }

    private static long unsignedInteger(Object value) {
        // Only Integer and Long pass, so a Double or a numeric String from parsed JSON is refused.
        if (!(value instanceof Integer || value instanceof Long))
            throw new IllegalArgumentException("Guard challenge requires an integer");
        long parsed = ((Number) value).longValue();
        if (parsed < 0) throw new IllegalArgumentException("Guard challenge requires an unsigned integer");
        return parsed;
    }

    private static boolean validGame(String game) {
        // Accepts 1 to 64 chars of lowercase letters, digits, '_' and '-', and the first char may
        // not be '_' or '-'.
        return game != null && game.matches("[a-z0-9][a-z0-9_-]{0,63}");
    }

    private static boolean hex64(Object value) {
        return value instanceof String && ((String) value).matches("[0-9a-f]{64}");
    }
}
