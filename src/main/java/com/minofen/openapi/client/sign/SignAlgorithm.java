package com.minofen.openapi.client.sign;

/**
 * Signs and verifies texts, and wraps the per-request AES key (the digEvp) under a public key.
 * Keys are PEM text.
 */
public interface SignAlgorithm {

    String sign(String data, String privatePem);

    /**
     * False for a wrong or missing sign.
     */
    boolean verify(String data, String sign, String publicPem);

    String digEvp(String aesKey, String publicPem);

    String unDigEvp(String digEvp, String privatePem);

}
