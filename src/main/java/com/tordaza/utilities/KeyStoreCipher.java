/*
 * Decrypts AES/GCM data with the secret key stored under the alias "uekeystore" in the Android
 * keystore. A lazily created singleton holds the loaded keystore, and instances exist only on API
 * 23 and above. The three decryption paths differ in where the IV comes from: prefixed to the
 * data, passed separately, or read from preferences per key type. getData and decryptString print
 * failures and return null, and decryptString also resets the session timestamp and stops
 * recording.
 */
package com.tordaza.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.tordaza.ErrorFormatter;
import com.tordaza.services.recording.RecordingService;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreCipher {
    public static KeyStoreCipher instance;
    public final KeyStore keyStore;

    public KeyStoreCipher() {
        KeyStore store = null;
        try {
            store = KeyStore
                    .getInstance("AndroidKeyStore");
            // load(null) must run before entries can be read; if it or getInstance fails, keyStore
            // stays null and getSecretKey later returns null through its catch.
            store.load(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        keyStore = store;
    }

    public static KeyStoreCipher getInstance() {
        // Below API 23 no instance is created and callers receive null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        // Locking on the class ensures concurrent first calls create only one instance.
        synchronized (KeyStoreCipher.class) {
            if (instance == null)
                instance = new KeyStoreCipher();
        }
        return instance;
    }

    public static byte[] decrypt(byte[] encrypted) {
        return getInstance().getData(encrypted);
    }

    // The first 12 bytes of the input are the GCM IV, the rest is the ciphertext.
    private byte[] getData(byte[] encrypted) {
        byte[] decryptedData;
        try {
            SecretKey key = getSecretKey();
            if (key == null)
                return null;
            // Example: a 40-byte input gives a 12-byte IV and 28 bytes to doFinal, which include
            // the 16-byte tag, leaving 12 bytes of plaintext.
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            int length = encrypted.length - 12;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM authentication tag length in bits.
            GCMParameterSpec spec = new GCMParameterSpec(
                    128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            decryptedData = cipher.doFinal(encrypted, 12,
                    length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return decryptedData;
    }

    public final String decryptString(byte[] encrypted, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(
                    128, iv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any decryption failure resets the session timestamp to 0 and stops recording before
            // null is returned.
            SettingsUtils.setSessionTimestamp(SdkHelper.getContext(), 0L);
            RecordingService.getInstance().stopRecording();
        }
        return null;
    }

    public final SecretKey getSecretKey() {
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore
                    .getEntry("uekeystore", null);
            if (secretKeyEntry == null)
                return null;
            else
                return secretKeyEntry.getSecretKey();
        } catch (OutOfMemoryError error) {
            SdkLogger.logger.log(Level.SEVERE, "OOM during KeyStore access, returning null");
            return null;
        } catch (Exception e) {
            SdkLogger.logger.log(Level.INFO, ErrorFormatter.format(e, new StringBuilder("DU-gSK: ")));
            return null;
        }
    }

    public final SecretKeySpec deriveKey(Context context, String encryptedKeyBase64, String keyType) {

        byte[] encryptedKeyBytes = Base64.decode(encryptedKeyBase64, Base64.NO_WRAP);

        // The IV is stored per key type under "derivedKeyIv" followed by keyType; a missing entry
        // decodes to an empty array.
        String ivBase64 = SettingsUtils.getPreferences(context).getString("derivedKeyIv" + keyType, "");
        byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);

        byte[] decryptedKeyBytes = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(
                    128, iv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
            decryptedKeyBytes = cipher.doFinal(encryptedKeyBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The decrypted bytes are used directly as raw AES key material.
        return new SecretKeySpec(decryptedKeyBytes, "AES");
    }
}
