/*
 * Tests the sign and crypto strategies with one RSA key pair made for the class and turned into
 * PEM text in the same form the key files hold. Each test pairs a success with the failure that
 * must follow from changing one input: the text, the sign, the private key, the secret, the AES
 * key, or a null type.
 */
package com.minofen.openapi.client.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.common.enmus.SignTypeEnum;
import com.minofen.openapi.client.exception.OpenApiException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

class AlgorithmStrategyTest {

    private static final SignTypeEnum RSA = SignTypeEnum.SHA256_WITH_RSA;

    private static final CryptoTypeEnum AES = CryptoTypeEnum.AES;

    /**
     * KEYS is set before the two PEM fields below, which are cut from it.
     */
    private static final KeyPair KEYS = keyPair();

    /**
     * getEncoded gives PKCS#8 for the private key and X.509 for the public one, the forms the RSA
     * class parses.
     */
    private static final String PRIVATE_PEM = pem("PRIVATE KEY", KEYS.getPrivate().getEncoded());

    private static final String PUBLIC_PEM = pem("PUBLIC KEY", KEYS.getPublic().getEncoded());

    @Test
    void signVerifiesOnlyTheSignedText() {
        String sign = SignAlgorithmStrategy.sign("appKey=a&body={}", PRIVATE_PEM, RSA);
        assertTrue(SignAlgorithmStrategy.verify("appKey=a&body={}", sign, PUBLIC_PEM, RSA));
        // One added space changes the signed bytes, so verify must be false.
        assertFalse(SignAlgorithmStrategy.verify("appKey=a&body={ }", sign, PUBLIC_PEM, RSA));
        assertFalse(SignAlgorithmStrategy.verify("appKey=a&body={}", null, PUBLIC_PEM, RSA));
        // Valid Base64 that is not a signature of this text must give false, not an exception.
        assertFalse(SignAlgorithmStrategy.verify("appKey=a&body={}", "bm90IGEgc2lnbg==", PUBLIC_PEM, RSA));
    }

    @Test
    void digEvpGivesTheKeyBackOnlyToItsPrivateKey() {
        String aesKey = CryptoAlgorithmStrategy.key(AES);
        String digEvp = SignAlgorithmStrategy.digEvp(aesKey, PUBLIC_PEM, SignTypeEnum.SHA256);
        assertEquals(aesKey, SignAlgorithmStrategy.unDigEvp(digEvp, PRIVATE_PEM, SignTypeEnum.SHA256));
        String otherPrivatePem = pem("PRIVATE KEY", keyPair().getPrivate().getEncoded());
        // A different private key fails OAEP decoding, which must surface as OpenApiException
        // rather than as a wrong key.
        assertThrows(OpenApiException.class, () -> SignAlgorithmStrategy.unDigEvp(digEvp, otherPrivatePem, RSA));
    }

    @Test
    void decryptNeedsTheSameKeyAndSecret() {
        String key = CryptoAlgorithmStrategy.key(AES);
        // Two fresh keys must differ.
        assertNotEquals(key, CryptoAlgorithmStrategy.key(AES));
        String cipTxt = CryptoAlgorithmStrategy.encrypt("{\"a\":1}", key, "secret", AES);
        assertNotEquals("{\"a\":1}", cipTxt);
        assertEquals("{\"a\":1}", CryptoAlgorithmStrategy.decrypt(cipTxt, key, "secret", AES));
        // With AES the IV comes from the secret, so a wrong secret fails the GCM tag check and
        // throws, just as a wrong key does.
        assertThrows(OpenApiException.class, () -> CryptoAlgorithmStrategy.decrypt(cipTxt, key, "other", AES));
        String otherKey = CryptoAlgorithmStrategy.key(AES);
        assertThrows(OpenApiException.class, () -> CryptoAlgorithmStrategy.decrypt(cipTxt, otherKey, "secret", AES));
    }

    @Test
    void missingTypeThrows() {
        // A null type must be an OpenApiException, not a NullPointerException.
        assertThrows(OpenApiException.class, () -> SignAlgorithmStrategy.sign("a", PRIVATE_PEM, null));
        assertThrows(OpenApiException.class, () -> CryptoAlgorithmStrategy.key(null));
    }

    @SneakyThrows
    private static KeyPair keyPair() {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static String pem(String type, byte[] der) {
        // MIME Base64 breaks lines every 76 characters, so this checks that pemBytes strips those
        // breaks along with the marker lines.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
            + "\n-----END " + type + "-----\n";
    }

}
