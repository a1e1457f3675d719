/*
 * Routes signing, signature checks and the digEvp/unDigEvp pair to a SignAlgorithm picked by
 * SignTypeEnum. The registry is built once in a static block and only read afterwards. Every
 * method repeats the same lookup, throws OpenApiException naming the type when nothing is
 * registered, and otherwise delegates with its PEM key argument.
 */
package com.minofen.openapi.client.strategy;

import com.minofen.openapi.client.common.enmus.SignTypeEnum;
import com.minofen.openapi.client.exception.OpenApiException;
import com.minofen.openapi.client.sign.SignAlgorithm;
import com.minofen.openapi.client.sign.rsa.Sha256withRsaAlgorithm;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SignAlgorithmStrategy {

    private static final Map<SignTypeEnum, SignAlgorithm> SIGNER_MAP = new HashMap<>();

    static {
        SIGNER_MAP.put(SignTypeEnum.SHA256_WITH_RSA, new Sha256withRsaAlgorithm());
        // SHA256 and SHA256_WITH_RSA each get their own Sha256withRsaAlgorithm instance, so both
        // types run the same implementation.
        SIGNER_MAP.put(SignTypeEnum.SHA256, new Sha256withRsaAlgorithm());
        log.info("sign algorithm {}", SIGNER_MAP.keySet());
    }

    public static String sign(String data, String privatePem, SignTypeEnum signTypeEnum) throws OpenApiException {
        SignAlgorithm signAlgorithm = SIGNER_MAP.get(signTypeEnum);
        if (signAlgorithm == null) {
            throw new OpenApiException("No signer found for signType: " + signTypeEnum);
        }
        return signAlgorithm.sign(data, privatePem);
    }

    public static boolean verify(String data, String sign, String publicPem, SignTypeEnum signTypeEnum) throws OpenApiException {
        SignAlgorithm signAlgorithm = SIGNER_MAP.get(signTypeEnum);
        if (signAlgorithm == null) {
            throw new OpenApiException("No signer found for signType: " + signTypeEnum);
        }
        return signAlgorithm.verify(data, sign, publicPem);
    }

    /**
     * Hands the AES key and public PEM to the algorithm's digEvp. unDigEvp below is the call that
     * takes a digEvp string together with a private PEM.
     */
    public static String digEvp(String aesKey, String publicPem, SignTypeEnum signTypeEnum) throws OpenApiException {
        SignAlgorithm signAlgorithm = SIGNER_MAP.get(signTypeEnum);
        if (signAlgorithm == null) {
            throw new OpenApiException("No signer found for signType: " + signTypeEnum);
        }
        return signAlgorithm.digEvp(aesKey, publicPem);
    }

    /**
     * This method has no throws clause, unlike the ones above. OpenApiException must be unchecked,
     * since CryptoAlgorithmStrategy throws it from methods that do not declare it.
     */
    public static String unDigEvp(String digEvp, String privateKeyPem, SignTypeEnum signTypeEnum) {
        SignAlgorithm signAlgorithm = SIGNER_MAP.get(signTypeEnum);
        if (signAlgorithm == null) {
            throw new OpenApiException("No signer found for signType: " + signTypeEnum);
        }
        return signAlgorithm.unDigEvp(digEvp, privateKeyPem);
    }

}
