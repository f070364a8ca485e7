package com.tordaza.utilities;

import android.util.Base64;

import com.google.crypto.tink.subtle.X25519;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one X25519 keypair per instance. Every encryptForRecipient call on the same instance
 * reuses it, so all outputs share one sender public key.
 */
public final class EncryptionHelper {
    public static EncryptionHelper instance;
    public byte[] privateKey;
    public byte[] publicKey;
    /**
     * The sender public key of the last encryptForRecipient call: what the recipient needs, with its
     * own private key, to derive the AES key.
     */
    public byte[] encryptedKey;

    /**
     * Creates the shared instance on first call. Later calls return the same object and therefore
     * the same keypair.
     */
    public static synchronized EncryptionHelper getInstance() {
        if (instance == null) {
            instance = new EncryptionHelper();
        }
        return instance;
    }

    public EncryptionHelper() {
        try {
            // Random X25519 private key with the scalar clamped before deriving the public key.
            this.privateKey = new byte[32];
            new SecureRandom().nextBytes(privateKey);
            this.privateKey[0] &= 248;
            this.privateKey[31] = (byte) ((this.privateKey[31] & 127) | 64);
            this.publicKey = X25519.publicFromPrivate(privateKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Encrypt data using AES-GCM.
     * Output format: [12B IV][ciphertext][16B tag]
     */
    public static byte[] encryptAesGcm(SecretKeySpec key, byte[] plaintext) {
        try {
            // A fresh random 12-byte IV on every call is required, because the AES key is the same
            // for every message to a given recipient.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag means doFinal appends 16 bytes. A 100-byte plaintext gives 12 + 100
            // + 16 = 128 output bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            byte[] result = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(ciphertext, 0, result, iv.length, ciphertext.length);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Null means failure, and callers must check for it.
            return null;
        }
    }

    /**
     * Encrypt data for a recipient using Tink's X25519 key agreement + AES-256-GCM.
     *
     * Protocol:
     * 1. Use this instance's X25519 keypair, generating it if missing
     * 2. shared_secret = X25519(private_key, peer_public) via Tink
     * 3. aes_key = SHA-256(shared_secret)
     * 4. result = AES-256-GCM([12B IV][ciphertext][16B tag])
     */
    public final byte[] encryptForRecipient(String recipientB64, byte[] plaintext) {
        // Bad base64, a rejected peer key or a missing algorithm all land in the catch and yield
        // null. SHA-256 always gives 32 bytes, so the derived key is AES-256.
        try {

            // A key is generated only when none exists, using the same clamping as the
            // constructor.
            if (privateKey == null) {
                // 1. Generate keypair using Tink
                privateKey = new byte[32];
                new SecureRandom().nextBytes(privateKey);
                privateKey[0] &= 248;
                privateKey[31] = (byte) ((privateKey[31] & 127) | 64);
                publicKey = X25519.publicFromPrivate(privateKey);
            }

            encryptedKey = publicKey;

            // 2. Decode peer's public key from base64
            byte[] peerPublicKey = Base64.decode(recipientB64, Base64.DEFAULT);

            // 3. X25519 ECDH via Tink
            byte[] sharedSecret = X25519.computeSharedSecret(privateKey, peerPublicKey);

            // 4. SHA-256 of shared secret → AES key
            byte[] aesKeyBytes = MessageDigest.getInstance("SHA-256").digest(sharedSecret);

            // 5. AES-256-GCM encrypt
            return encryptAesGcm(new SecretKeySpec(aesKeyBytes, "AES"), plaintext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
