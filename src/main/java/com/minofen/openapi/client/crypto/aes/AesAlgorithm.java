package com.minofen.openapi.client.crypto.aes;

import com.minofen.openapi.client.crypto.CryptoAlgorithm;
import com.minofen.openapi.client.exception.OpenApiException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM under a Base64 key. The IV is the first 12 bytes of SHA-256(secret), so a wrong
 * secret fails like a wrong key; it is safe because every message gets a fresh key.
 */
public class AesAlgorithm implements CryptoAlgorithm {

    private static final String ALGORITHM = "AES/GCM/NoPadding";

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String key() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public String encrypt(String data, String key, String secret) {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, secret, data));
    }

    @Override
    public String decrypt(String data, String key, String secret) {
        return new String(cipher(Cipher.DECRYPT_MODE, key, secret, data), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the text, or decrypts the Base64 ciphertext, of data.
     */
    private static byte[] cipher(int mode, String key, String secret, String data) {
        try {
            byte[] input = mode == Cipher.ENCRYPT_MODE ? data.getBytes(StandardCharsets.UTF_8)
                : Base64.getDecoder().decode(data);
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(secret.getBytes(StandardCharsets.UTF_8)), 12);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OpenApiException("aes failed: " + e.getMessage(), e);
        }
    }

}
