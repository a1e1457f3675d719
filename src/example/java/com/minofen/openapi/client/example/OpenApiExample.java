/*
 * Builds one client from system properties with built-in defaults, then sends three requests
 * through it in order: a plain post read back as a String, the same post with AES mapped into
 * Echo, and a bodiless get. Each answer's status and body are printed. A GatewayException or
 * OpenApiException from any call skips the calls after it. Both PEM files are read before any
 * request, so a missing key file ends main with an IOException.
 */
package com.minofen.openapi.client.example;

import com.minofen.openapi.client.OpenApiClient;
import com.minofen.openapi.client.OpenApiRequest;
import com.minofen.openapi.client.OpenApiResponse;
import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.common.enmus.SignTypeEnum;
import com.minofen.openapi.client.exception.GatewayException;
import com.minofen.openapi.client.exception.OpenApiException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.Data;

/**
 * Sends a plain post, an encrypted post and a get, and prints each answer. The defaults match the
 * stand-in gateway in stubs/; -DbaseUrl, -DappKey, -Dsecret, -DprivateKey and -DgatewayPublicKey
 * (the two PEM files) override them.
 */
public class OpenApiExample {

    @Data
    public static class Echo {

        private String method;

        private String path;

        private String body;

    }

    public static void main(String[] args) throws IOException {
        // zaPublicKeyPem takes the gateway's public key; the client test shows that with any other
        // key the answers fail signature verification.
        OpenApiClient client = OpenApiClient.builder()
            .baseUrl(System.getProperty("baseUrl", "http://127.0.0.1:8080"))
            .appKey(System.getProperty("appKey", "demo-app"))
            .secret(System.getProperty("secret", "demo-secret"))
            .privateKeyPem(Files.readString(Path.of(System.getProperty("privateKey", "stubs/keys/client-private.pem"))))
            .zaPublicKeyPem(Files.readString(Path.of(System.getProperty("gatewayPublicKey",
                "stubs/keys/gateway-public.pem"))))
            .build();
        // The same immutable map is the body of both posts.
        Map<String, String> order = Map.of("orderId", "42");
        try {
            OpenApiResponse<String> plain = client.post(request("/orders", order, null));
            System.out.printf("post: %s %s%n", plain.getStatusCode(), plain.getBody());
            OpenApiResponse<Echo> encrypted = client.post(request("/orders", order, CryptoTypeEnum.AES), Echo.class);
            System.out.printf("encrypted post: %s %s%n", encrypted.getStatusCode(), encrypted.getBody());
            // A null body and no crypto type; the GET goes out without a body at all.
            OpenApiResponse<String> get = client.get(request("/orders/42", null, null));
            System.out.printf("get: %s %s%n", get.getStatusCode(), get.getBody());
        } catch (GatewayException e) {
            // Caught ahead of OpenApiException because it is a subclass of it, so a later catch
            // would not compile.
            System.out.printf("gateway error: status=%s, errCode=%s%n", e.getStatusCode(), e.getErrCode());
        } catch (OpenApiException e) {
            System.out.println("request failed: " + e.getMessage());
        }
    }

    /**
     * Every request here is signed with SHA256_WITH_RSA; a null cryptoTypeEnum is what sets the
     * plain post and the get apart from the encrypted post.
     */
    private static OpenApiRequest<Object> request(String path, Object body, CryptoTypeEnum cryptoTypeEnum) {
        return OpenApiRequest.builder().signTypeEnum(SignTypeEnum.SHA256_WITH_RSA).cryptoTypeEnum(cryptoTypeEnum)
            .path(path).body(body).build();
    }

}
