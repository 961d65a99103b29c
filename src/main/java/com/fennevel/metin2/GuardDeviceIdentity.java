/*
 * Finds or creates an AndroidKeyStore P-256 signing key for each account, under an alias derived
 * from the SHA-256 of the login. getOrCreate tries the primary alias, then a .tls1 repair alias,
 * then a .tls2 repair alias that it creates if needed. A key is accepted only after its
 * authorizations show EC, 256 bits, no user authentication, the sign purpose and DIGEST_NONE, and
 * a test signature verifies. The Store interface carries all keystore access, and KeyResult
 * reports which alias was chosen and whether the key already existed or is a repair.
 */
package com.fennevel.metin2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;

/** Per-login P-256 Guard signing keys in AndroidKeyStore, with repair aliases. */
final class GuardDeviceIdentity {
    /**
     * Prefix shared by every alias; getOrCreate accepts only this prefix followed by 64 lowercase
     * hex digits.
     */
    private static final String PREFIX = "gamepixel.guard.dx9.v2.";
    /**
     * Suffixes appended to the primary alias. The .tls1 key is only ever loaded, while the .tls2
     * key is loaded or, as the last resort, created.
     */
    private static final String REPAIR_SUFFIX = ".tls2";
    private static final String PREVIOUS_REPAIR_SUFFIX = ".tls1";

    /**
     * getOrCreate treats a null from load as an empty alias and expects create to return the newly
     * generated pair.
     */
    interface Store {
        KeyPair load(String alias) throws Exception;
        KeyPair create(String alias) throws Exception;
        Authorizations authorizations(KeyPair keyPair) throws Exception;
        void verifySigning(KeyPair keyPair) throws Exception;
    }

    /**
     * Snapshot of a key's keystore authorizations. digests is copied and a null list becomes
     * empty, so later checks never see a null array.
     */
    static final class Authorizations {
        final String[] digests;
        final int purposes;
        final int keySize;
        final boolean authenticationRequired;

        Authorizations(String[] digests, int purposes, int keySize,
                boolean authenticationRequired) {
            this.digests = digests == null ? new String[0] : digests.clone();
            this.purposes = purposes;
            this.keySize = keySize;
            this.authenticationRequired = authenticationRequired;
        }

        /**
         * Guard signing needs the sign purpose bit and DIGEST_NONE, because GuardCsr.sign hashes
         * the data itself and signs the raw digest; SHA-256 authorization alone is not enough.
         */
        boolean permitsGuardSigning() {
            return (purposes & KeyProperties.PURPOSE_SIGN) != 0
                    && Arrays.asList(digests).contains(KeyProperties.DIGEST_NONE);
        }

        /**
         * Builds a description for logs. It shows at most four digests, each only if it is 1 to 24
         * letters, digits or hyphens and otherwise "?", then "+" when more exist; five digests
         * show four entries followed by "+".
         */
        String summary() {
            final int max = 4;
            final int shown = Math.min(digests.length, max);
            String[] bounded = new String[shown];
            for (int index = 0; index < shown; index++) {
                bounded[index] = digests[index] != null
                        && digests[index].matches("[A-Za-z0-9-]{1,24}")
                                ? digests[index] : "?";
            }
            return "digests=" + Arrays.toString(bounded)
                    + (digests.length > max ? "+" : "")
                    + ",purposes=" + purposes;
        }
    }

    /**
     * Outcome of getOrCreate. existing is false only when the key was created during this call,
     * and repaired is true when a .tls1 or .tls2 alias was used.
     */
    static final class KeyResult {
        final String alias;
        final KeyPair pair;
        final boolean existing;
        final boolean repaired;

        KeyResult(String alias, KeyPair pair, boolean existing, boolean repaired) {
            this.alias = alias;
            this.pair = pair;
            this.existing = existing;
            this.repaired = repaired;
        }
    }

    private GuardDeviceIdentity() {}

    /** Derives the key alias from the SHA-256 digest of the account identifier. */
    static String aliasForLogin(String login) throws Exception {
        // Logins of 1 to 64 characters are accepted. The digest covers the login's UTF-8 bytes, so
        // the alias is the prefix plus 64 hex digits and is the same for the same login on every
        // call.
        if (login == null || login.isEmpty() || login.length() > 64) {
            throw new IllegalArgumentException("Invalid account identity");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(login.getBytes(StandardCharsets.UTF_8));
        StringBuilder alias = new StringBuilder(PREFIX);
        for (byte value : digest) {
            alias.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return alias.toString();
    }

    /**
     * Serializes callers that use the real keystore, so two threads cannot both find an alias
     * empty and both create it; the Store overload has no such lock.
     */
    static synchronized KeyResult getOrCreate(String alias) throws Exception {
        return getOrCreate(alias, new AndroidStore());
    }

    static KeyResult getOrCreate(String alias, Store store) throws Exception {
        // Dots in the prefix are escaped for the regex. An alias carrying a repair suffix fails
        // this check, so callers must pass the primary alias.
        if (alias == null || !alias.matches(PREFIX.replace(".", "\\.") + "[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid Guard key alias");
        }
        KeyPair existing = store.load(alias);
        if (existing == null) {
            // When there is no primary key, one is created and must carry the full authorizations;
            // if it lacks them, the call throws instead of falling back to the repair aliases.
            return checked(alias, store.create(alias), false, false, store);
        }
        // permissions throws when the key is not EC, is not 256 bits or needs user authentication.
        // Only a key that lacks the sign purpose or DIGEST_NONE falls through to the repair
        // aliases.
        if (permissions(existing, store).permitsGuardSigning()) {
            return checkedSigning(alias, existing, true, false, store);
        }
        String tls1Alias = alias + PREVIOUS_REPAIR_SUFFIX;
        KeyPair previousRepair = store.load(tls1Alias);
        // A .tls1 key is reused only if it already permits Guard signing; otherwise the .tls2
        // alias is tried, and .tls1 is never created here.
        if (previousRepair != null && permissions(previousRepair, store).permitsGuardSigning()) {
            return checkedSigning(tls1Alias, previousRepair, true, true, store);
        }
        String repairAlias = alias + REPAIR_SUFFIX;
        KeyPair repair = store.load(repairAlias);
        boolean repairExisted = repair != null;
        // The .tls2 key is created only when absent. An existing .tls2 key without the needed
        // authorizations makes checked throw, with no further fallback.
        if (repair == null) {
            repair = store.create(repairAlias);
        }
        return checked(repairAlias, repair, repairExisted, true, store);
    }

    private static Authorizations permissions(KeyPair keyPair, Store store) throws Exception {
        if (keyPair == null || keyPair.getPrivate() == null || keyPair.getPublic() == null
                || !"EC".equals(keyPair.getPrivate().getAlgorithm())
                || !"EC".equals(keyPair.getPublic().getAlgorithm())) {
            throw new GeneralSecurityException("Guard key is not an EC key pair");
        }
        Authorizations authorizations = store.authorizations(keyPair);
        // A null result, a size other than 256 or a requirement for user authentication is each a
        // hard failure.
        if (authorizations == null || authorizations.keySize != 256
                || authorizations.authenticationRequired) {
            throw new GeneralSecurityException(
                    "Guard key has unexpected size or authentication policy");
        }
        return authorizations;
    }

    private static KeyResult checked(String alias, KeyPair keyPair,
            boolean existing, boolean repaired, Store store) throws Exception {
        Authorizations permissions = permissions(keyPair, store);
        if (!permissions.permitsGuardSigning()) {
            throw new GeneralSecurityException(
                    "Guard key lacks raw TLS signing authorization: " + permissions.summary());
        }
        return checkedSigning(alias, keyPair, existing, repaired, store);
    }

    private static KeyResult checkedSigning(String alias, KeyPair keyPair, boolean existing,
            boolean repaired, Store store)
            throws Exception {
        // The signing round-trip test must pass before any KeyResult is built.
        store.verifySigning(keyPair);
        return new KeyResult(alias, keyPair, existing, repaired);
    }

    static void verifySigning(KeyPair keyPair) throws Exception {
        // Signs a fixed ASCII sample through GuardCsr.sign. It then requires that SHA256withECDSA
        // over the sample and NONEwithECDSA over its SHA-256 digest both accept that signature,
        // which shows that the private and public halves match and that both verification forms
        // agree.
        byte[] sample = "Gamepixel Guard key compatibility v1".getBytes(StandardCharsets.US_ASCII);
        byte[] signature = GuardCsr.sign(keyPair, sample);
        verifySignature(keyPair, "SHA256withECDSA", sample, signature);
        verifySignature(keyPair, "NONEwithECDSA",
                MessageDigest.getInstance("SHA-256").digest(sample), signature);
    }

    private static void verifySignature(KeyPair keyPair, String algorithm, byte[] payload,
            byte[] signature) throws Exception {
        // Every GeneralSecurityException, including the mismatch thrown inside, is wrapped with
        // the algorithm name so the failing path can be identified.
        try {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(keyPair.getPublic());
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new GeneralSecurityException(
                        "Guard key signature does not match its public key");
            }
        } catch (GeneralSecurityException error) {
            throw new GeneralSecurityException(
                    "Guard key preflight failed for " + algorithm, error);
        }
    }

    private static final class AndroidStore implements Store {
        private final KeyStore keyStore;

        AndroidStore() throws Exception {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null initializes the AndroidKeyStore, which takes no stream or
            // password.
            keyStore.load(null);
        }

        @Override
        public KeyPair load(String alias) throws Exception {
            // No protection parameter is passed. An alias holding anything other than a private
            // key entry is treated as an error, not as an empty alias.
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            if (entry == null) {
                return null;
            }
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new GeneralSecurityException("Guard alias has an unexpected key type");
            }
            KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) entry;
            // The public key is read from the entry's certificate, since the private key object
            // does not provide it.
            return new KeyPair(privateEntry.getCertificate().getPublicKey(),
                    privateEntry.getPrivateKey());
        }

        @Override
        public KeyPair create(String alias) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // Requests a secp256r1 key for signing and verifying, with both raw and SHA-256
            // digests and no user authentication, which satisfies both permissions and
            // permitsGuardSigning.
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build());
            return generator.generateKeyPair();
        }

        @Override
        public Authorizations authorizations(KeyPair keyPair) throws Exception {
            // Reads the authorizations through KeyInfo, which the keystore's own KeyFactory
            // provides for AndroidKeyStore private keys.
            KeyInfo info = KeyFactory.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                    .getKeySpec(keyPair.getPrivate(), KeyInfo.class);
            return new Authorizations(info.getDigests(), info.getPurposes(), info.getKeySize(),
                    info.isUserAuthenticationRequired());
        }

        @Override
        public void verifySigning(KeyPair keyPair) throws Exception {
            GuardDeviceIdentity.verifySigning(keyPair);
        }
    }
}
