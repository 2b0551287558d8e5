/*
 * Encrypts and decrypts strings with AES-GCM using a key held in the Android Keystore under a
 * fixed alias, created on first use and reused after. encrypt packs the generated IV with the
 * cipher text, Base64-encodes the result and adds a marker prefix. decrypt reverses those steps
 * with the same key. Both return an empty string rather than throwing when input is missing, the
 * platform is too old, or any step fails.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DjiSecretCipher {

    private static final String LOG_TAG = "DjiSecret";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "dars_plugin_dji_live";
    private static final String ENCRYPTED_PREFIX = "enc1:";

    private DjiSecretCipher() {
    }

    /**
     * KeyGenParameterSpec needs API 23 (Android M), so both entry points check this before
     * reaching the key code.
     */
    static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty() || !isSupported()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one; it is read back after init and
            // stored with the output because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // layout: [iv length][iv][cipher text]
            byte[] packed = new byte[1 + iv.length + cipherText.length];
            // The IV length is kept in one byte: with a 12-byte IV, packed[0] is 12 and the cipher
            // text starts at offset 13.
            packed[0] = (byte) iv.length;
            System.arraycopy(iv, 0, packed, 1, iv.length);
            System.arraycopy(cipherText, 0, packed, 1 + iv.length, cipherText.length);
            // The prefix lets decrypt reject any value not in this format; NO_WRAP keeps the text
            // on one line.
            return ENCRYPTED_PREFIX + Base64.encodeToString(packed, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(LOG_TAG, "encrypt failed: " + e);
            return "";
        }
    }

    static String decrypt(String encryptedValue) {
        if (encryptedValue == null || !encryptedValue.startsWith(ENCRYPTED_PREFIX) || !isSupported()) {
            return "";
        }
        try {
            byte[] packed = Base64.decode(encryptedValue.substring(ENCRYPTED_PREFIX.length()), Base64.NO_WRAP);
            // Masking with 0xff reads the length byte as unsigned, 0 to 255.
            int ivLength = packed[0] & 0xff;
            byte[] iv = new byte[ivLength];
            // Input that is empty or shorter than the declared IV throws here and is caught below,
            // giving an empty string.
            byte[] cipherText = new byte[packed.length - 1 - ivLength];
            System.arraycopy(packed, 1, iv, 0, iv.length);
            System.arraycopy(packed, 1 + ivLength, cipherText, 0, cipherText.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A modified value or a different key makes doFinal fail authentication, which also
            // lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
            byte[] plainText = cipher.doFinal(cipherText);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(LOG_TAG, "decrypt failed: " + e);
            return "";
        }
    }

    /**
     * Returns the existing key under the alias so earlier values stay decryptable, and generates a
     * 256-bit GCM, no-padding AES key only when the alias is absent. NewApi is suppressed because
     * both callers check isSupported first.
     */
    @SuppressLint("NewApi")
    private static SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        KeyGenParameterSpec spec = KeyGenSpecBuilder.create(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }
}
