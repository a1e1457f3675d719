package com.minofen.openapi.client.crypto;

/**
 * Encrypts bodies under a per-request key, with the app secret taking part.
 */
public interface CryptoAlgorithm {

    /**
     * A fresh random key for each call, as text.
     */
    String key();

    String encrypt(String data, String key, String secret);

    String decrypt(String data, String key, String secret);

}
