/*
 * Signs and wraps keys with RSA. sign and verify run SHA256withRSA over the UTF-8 bytes of the
 * text, and digEvp and unDigEvp encrypt or decrypt a short text with RSA-OAEP. Every PEM goes
 * through pemBytes and then a KeyFactory, so all four methods share one parse path. Checked crypto
 * errors become OpenApiException; only verify turns a malformed or wrong sign into false.
 */
package com.minofen.openapi.client.sign.rsa;

import com.minofen.openapi.client.exception.OpenApiException;
import com.minofen.openapi.client.sign.SignAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * SHA256withRSA signatures, and the AES key wrapped with RSA-OAEP. Private keys are PKCS#8
 * "PRIVATE KEY" PEM, public keys X.509 "PUBLIC KEY" PEM; results are Base64.
 */
public class Sha256withRsaAlgorithm implements SignAlgorithm {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * OAEP with SHA-256 takes 2*32+2 = 66 bytes of padding, so a 2048-bit (256-byte) key wraps at
     * most 190 bytes; a 32-byte AES key as Base64 is 44 characters. Without an OAEPParameterSpec
     * the SunJCE provider uses SHA-1 inside MGF1 for this name, so the other side must decode with
     * that too.
     */
    private static final String CIPHER_ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    @Override
    public String sign(String data, String privatePem) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey(privatePem));
            // The UTF-8 bytes are signed, so both sides must build the identical text byte for
            // byte; the strategy test shows one added space fails.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            // This also covers key parse errors, since pemBytes reports a null or non-Base64 PEM
            // as a GeneralSecurityException.
            throw new OpenApiException("sign failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean verify(String data, String sign, String publicPem) {
        // A null sign gives false before the key is parsed, so a missing sign never throws here,
        // even with a bad publicPem.
        if (sign == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey(publicPem));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (SignatureException | IllegalArgumentException e) {
            // a sign of the wrong length or not Base64 is a wrong sign
            return false;
        } catch (GeneralSecurityException e) {
            // A null or unparseable public key still throws, so a setup error is not reported as a
            // wrong sign.
            throw new OpenApiException("verify failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String digEvp(String aesKey, String publicPem) {
        // OAEP is randomised, so the same key wraps differently on each call; a 256-byte RSA block
        // becomes 344 Base64 characters.
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, publicPem, aesKey));
    }

    @Override
    public String unDigEvp(String digEvp, String privatePem) {
        // A non-matching private key fails OAEP's padding check and throws OpenApiException
        // instead of returning wrong text.
        return new String(rsa(Cipher.DECRYPT_MODE, privatePem, digEvp), StandardCharsets.UTF_8);
    }

    /**
     * Wraps the text under a public key, or unwraps the Base64 digEvp with a private key.
     */
    private static byte[] rsa(int mode, String pem, String data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // The mode picks both the key type and the input form: plain text for wrapping, Base64
            // for unwrapping.
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, publicKey(pem));
                return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            }
            cipher.init(mode, privateKey(pem));
            return cipher.doFinal(Base64.getDecoder().decode(data));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OpenApiException("rsa cipher failed: " + e.getMessage(), e);
        }
    }

    /**
     * Expects PKCS#8; a PKCS#1 "RSA PRIVATE KEY" body still reaches this parser, since pemBytes
     * ignores the label, and fails here as InvalidKeySpecException.
     */
    private static PrivateKey privateKey(String pem) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBytes(pem)));
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo; a PKCS#1 "RSA PUBLIC KEY" body fails here.
     */
    private static PublicKey publicKey(String pem) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBytes(pem)));
    }

    /**
     * Drops the BEGIN/END lines and white space, then decodes the Base64 between them.
     */
    private static byte[] pemBytes(String pem) throws GeneralSecurityException {
        // A null PEM becomes a checked error, so the callers' catch blocks wrap it as
        // OpenApiException and not as a NullPointerException.
        if (pem == null) {
            throw new GeneralSecurityException("key pem is null");
        }
        try {
            // The first pattern removes each dashed marker line, e.g. "-----BEGIN PUBLIC
            // KEY-----", and the second removes all white space, including the line breaks MIME
            // encoding puts every 76 characters.
            return Base64.getDecoder().decode(pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("key pem is not Base64", e);
        }
    }

}
