package com.minofen.openapi.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.common.enmus.SignTypeEnum;
import com.minofen.openapi.client.strategy.CryptoAlgorithmStrategy;
import com.minofen.openapi.client.strategy.SignAlgorithmStrategy;
import com.minofen.openapi.client.utils.JsonUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the open API gateway, which can't be had here. It listens on 127.0.0.1, knows one
 * appKey and its secret, verifies each request's sign, unwraps and decrypts an encrypted body,
 * answers 200 with an echo of the request, encrypts the answer back when the request was
 * encrypted, and signs it. Keys are read from stubs/keys. Run: {@code GatewayStub <port> [appKey]
 * [secret]}.
 */
@RequiredArgsConstructor
public class GatewayStub {

    private static final String SIGN_FORMAT = "appKey=%s&secret=%s&body=%s&timestamp=%s";

    private static final SignTypeEnum SIGN_TYPE = SignTypeEnum.SHA256_WITH_RSA;

    private static final CryptoTypeEnum CRYPTO_TYPE = CryptoTypeEnum.AES;

    private final String appKey;

    private final String secret;

    private final String gatewayPrivatePem;

    private final String clientPublicPem;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "demo-app",
            args.length > 2 ? args[2] : "demo-secret");
        System.out.println("stand-in gateway on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port.
     */
    public static HttpServer start(int port, String appKey, String secret) throws IOException {
        GatewayStub gateway = new GatewayStub(appKey, secret, Files.readString(Path.of("stubs/keys/gateway-private.pem")),
            Files.readString(Path.of("stubs/keys/client-public.pem")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // GET and HEAD carry no body: the client signed them over JsonUtil.toJson(null)
        String signData = String.format(SIGN_FORMAT, appKey, secret, body.isEmpty() ? "null" : body,
            headers.getFirst("timestamp"));
        if (!appKey.equals(headers.getFirst("appKey"))) {
            reply(exchange, 401, "{\"errCode\":\"INVALID_APP_KEY\"}");
        } else if (!SignAlgorithmStrategy.verify(signData, headers.getFirst("sign"), clientPublicPem, SIGN_TYPE)) {
            reply(exchange, 401, "{\"errCode\":\"INVALID_SIGN\"}");
        } else {
            try {
                String answer = answer(exchange, body);
                String timestamp = String.valueOf(System.currentTimeMillis());
                exchange.getResponseHeaders().set("timestamp", timestamp);
                exchange.getResponseHeaders().set("sign", SignAlgorithmStrategy.sign(
                    String.format(SIGN_FORMAT, appKey, secret, answer, timestamp), gatewayPrivatePem, SIGN_TYPE));
                reply(exchange, 200, answer);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"errCode\":\"BAD_REQUEST\"}");
            }
        }
    }

    /**
     * The echo of the request, in the envelope when the request came in one; empty for HEAD.
     */
    private String answer(HttpExchange exchange, String body) {
        boolean encrypted = body.startsWith("{\"digEvp\"");
        if (encrypted) {
            Map<String, String> envelope = JsonUtil.fromJson(body, new TypeReference<Map<String, String>>() {
            });
            String aesKey = SignAlgorithmStrategy.unDigEvp(envelope.get("digEvp"), gatewayPrivatePem, SIGN_TYPE);
            body = CryptoAlgorithmStrategy.decrypt(envelope.get("cipTxt"), aesKey, secret, CRYPTO_TYPE);
        }
        Map<String, String> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", exchange.getRequestURI().toString());
        echo.put("body", body);
        String answer = "HEAD".equals(exchange.getRequestMethod()) ? "" : JsonUtil.toJson(echo);
        if (!encrypted) {
            return answer;
        }
        String aesKey = CryptoAlgorithmStrategy.key(CRYPTO_TYPE);
        return JsonUtil.toJson(Map.of("digEvp", SignAlgorithmStrategy.digEvp(aesKey, clientPublicPem, SIGN_TYPE),
            "cipTxt", CryptoAlgorithmStrategy.encrypt(answer, aesKey, secret, CRYPTO_TYPE)));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (exchange) {
            exchange.getResponseBody().write(bytes);
        }
    }

}
