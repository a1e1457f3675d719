/*
 * Dispatches encryption, decryption and key requests to a CryptoAlgorithm chosen by CryptoTypeEnum
 * from a static registry that is filled once at class load. Each of the three static methods looks
 * up the type and throws OpenApiException when nothing is registered for it, so only AES currently
 * resolves.
 */
package com.minofen.openapi.client.strategy;

import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.crypto.CryptoAlgorithm;
import com.minofen.openapi.client.crypto.aes.AesAlgorithm;
import com.minofen.openapi.client.exception.OpenApiException;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CryptoAlgorithmStrategy {

    /**
     * Written only in the static block below. Class initialization finishes before any static
     * method can read it, so callers on any thread see the filled map.
     */
    private static final Map<CryptoTypeEnum, CryptoAlgorithm> ENCRYPTOR_DECRYPTOR_MAP = new HashMap<>();

    static {
        ENCRYPTOR_DECRYPTOR_MAP.put(CryptoTypeEnum.AES, new AesAlgorithm());
        log.info("crypto algorithm {}", ENCRYPTOR_DECRYPTOR_MAP.keySet());
    }

    public static String encrypt(String data, String key, String secret, CryptoTypeEnum type) {
        CryptoAlgorithm cryptoAlgorithm = ENCRYPTOR_DECRYPTOR_MAP.get(type);
        if (cryptoAlgorithm == null) {
            throw new OpenApiException("None EncryptorDecryptor found");
        }
        return cryptoAlgorithm.encrypt(data, key, secret);
    }

    public static String decrypt(String data, String key, String secret, CryptoTypeEnum type) {
        CryptoAlgorithm cryptoAlgorithm = ENCRYPTOR_DECRYPTOR_MAP.get(type);
        if (cryptoAlgorithm == null) {
            throw new OpenApiException("None EncryptorDecryptor found");
        }
        return cryptoAlgorithm.decrypt(data, key, secret);
    }

    /**
     * Returns whatever the chosen algorithm's key() yields. A null or unregistered type finds no
     * entry and throws.
     */
    public static String key(CryptoTypeEnum type) {
        CryptoAlgorithm cryptoAlgorithm = ENCRYPTOR_DECRYPTOR_MAP.get(type);
        if (cryptoAlgorithm == null) {
            throw new OpenApiException("None EncryptorDecryptor found");
        }
        return cryptoAlgorithm.key();
    }

}
