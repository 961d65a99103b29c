/*
 * Keeps small secret values encrypted at rest. put encrypts with an AES-GCM key held in
 * AndroidKeyStore and commits the IV and ciphertext as one base64 string under the given name; get
 * reverses that, and remove deletes the entry. Each public method catches every exception, logs it
 * and returns false or null, so callers learn of a failure only through the return value. key
 * creates the keystore key on first use and loads the same alias afterwards.
 */
package com.fennevel.metin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Small secrets for the engine, each kept as base64(IV + AES-256-GCM ciphertext) in private
 * preferences under a key that never leaves AndroidKeyStore.
 */
final class SecureStore {
    private static final String TAG = "SecureStore";
    /**
     * A different alias would mean a different key, so values stored under this one could no
     * longer be decrypted.
     */
    private static final String ALIAS = "gamepixel.secure-store.v1";
    private static final String PREFERENCES = "secure-store";
    /**
     * The GCM IV length the keystore generates by default; get splits every record at this fixed
     * offset.
     */
    private static final int IV_BYTES = 12;

    private SecureStore() {}

    static boolean put(Context context, String name, byte[] value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The keystore chooses the IV, which is stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value);
            // Record layout is IV first, then the ciphertext with its 16-byte tag. Example: a
            // 5-byte value gives 12 + 5 + 16 = 33 bytes before base64.
            byte[] record = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, record, iv.length, sealed.length);
            // commit writes synchronously and returns whether it succeeded, so put's result says
            // whether the value was stored.
            return preferences(context).edit()
                    .putString(name, Base64.getEncoder().encodeToString(record)).commit();
        } catch (Exception error) {
            Log.w(TAG, "put failed: " + error);
            return false;
        }
    }

    /** Returns null for a missing value and for one that can no longer be decrypted. */
    static byte[] get(Context context, String name) {
        try {
            String stored = preferences(context).getString(name, null);
            if (stored == null) return null;
            byte[] record = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; the IV is taken from the record's first 12 bytes in
            // place.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, record, 0, IV_BYTES));
            // A changed record, or a key that was replaced, fails the tag check and lands in the
            // catch, which returns null.
            return cipher.doFinal(record, IV_BYTES, record.length - IV_BYTES);
        } catch (Exception error) {
            Log.w(TAG, "get failed: " + error);
            return null;
        }
    }

    static boolean remove(Context context, String name) {
        try {
            return preferences(context).edit().remove(name).commit();
        } catch (Exception error) {
            Log.w(TAG, "remove failed: " + error);
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Made on first use; synchronized so two callers never create the key twice. */
    private static synchronized SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is opened with load(null); it takes no stream or password.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
        // The key is generated inside the keystore for GCM with no padding, matching the cipher
        // string used by put and get.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
