/*
 * Drives a real OpenApiClient over HTTP against GatewayStub, started once for the class on a port
 * the OS picks, with keys from stubs/keys. CLIENT uses the gateway's appKey and secret; the
 * builder helper swaps in another secret, gateway key or base URL to cause each failure. The tests
 * read the echo the gateway sends back: method, path with query, and body, whether plain, mapped
 * into Echo, or through an encrypted round trip.
 */
package com.minofen.openapi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.common.enmus.SignTypeEnum;
import com.minofen.openapi.client.exception.GatewayException;
import com.minofen.openapi.client.exception.OpenApiException;
import com.minofen.openapi.stub.GatewayStub;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.Data;
import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

/**
 * Each job of OpenApiClient against the stand-in gateway in stubs/, on a free local port.
 */
class OpenApiClientTest {

    /**
     * Static fields initialise top to bottom, so GATEWAY must exist before CLIENT, because the
     * builder reads its port.
     */
    private static final HttpServer GATEWAY = start();

    private static final OpenApiClient CLIENT = builder("secret", "gateway-public.pem").build();

    private static final String BODY = "{\"orderId\":\"42\"}";

    @Data
    public static class Echo {

        private String method;

        private String path;

        private String body;

    }

    @Test
    void postEchoesTheBody() {
        OpenApiResponse<String> response = CLIENT.post(request(null));
        assertEquals(200, response.getStatusCode());
        // The echo is JSON with the request body as a string field, hence the doubled escapes; the
        // inner body is {"orderId":"42"}, and the query ?page=1 stays on the path.
        assertEquals("{\"method\":\"POST\",\"path\":\"/orders?page=1\",\"body\":\"{\\\"orderId\\\":\\\"42\\\"}\"}",
            response.getBody());
        // The gateway signs every 200 answer, so a sign header must come back.
        assertTrue(response.getHeaders().containsKey("sign"));
    }

    @Test
    void clockThreadLetsTheProgramExit() {
        // Passes only if, after a call, some thread named MillisecondClock exists and is a daemon;
        // a non-daemon one would fail it.
        CLIENT.post(request(null));
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> "MillisecondClock".equals(thread.getName()) && thread.isDaemon()));
    }

    @Test
    void bodilessVerbs() {
        OpenApiRequest<Object> request = OpenApiRequest.builder().signTypeEnum(SignTypeEnum.SHA256).path("/a").build();
        // No body is sent: GET echoes an empty body, and HEAD gets no body at all, so its String
        // body is empty.
        assertEquals("{\"method\":\"GET\",\"path\":\"/a\",\"body\":\"\"}", CLIENT.get(request).getBody());
        assertEquals("", CLIENT.head(request).getBody());
    }

    @Test
    void postMapsTheEchoIntoAClass() {
        Echo echo = CLIENT.post(request(null), Echo.class).getBody();
        assertEquals("POST", echo.getMethod());
        assertEquals(BODY, echo.getBody());
    }

    @Test
    void encryptedRoundTrip() {
        // PUT with AES: the request and the answer both travel encrypted, yet getBody must give
        // the decrypted echo mapped into Echo.
        Echo echo = CLIENT.put(request(CryptoTypeEnum.AES), Echo.class).getBody();
        assertEquals("PUT", echo.getMethod());
        assertEquals(BODY, echo.getBody());
    }

    @Test
    void wrongSecretIsAGatewayError() {
        GatewayException e = assertThrows(GatewayException.class,
            () -> builder("other", "gateway-public.pem").build().post(request(null)));
        // A wrong secret breaks only the sign, which the gateway answers with 401 and
        // INVALID_SIGN.
        assertEquals(401, e.getStatusCode());
        assertEquals("INVALID_SIGN", e.getErrCode());
    }

    @Test
    void wrongGatewayKeyFailsVerification() {
        // The gateway accepts this request, but the client checks the answer's sign against the
        // client's own public key and must refuse it.
        OpenApiException e = assertThrows(OpenApiException.class,
            () -> builder("secret", "client-public.pem").build().post(request(null)));
        assertTrue(e.getMessage().startsWith("Signature verification failed"));
    }

    @Test
    void emptyMethodOrClosedPortThrows() {
        // A request with no method set must be refused. Port 1 has no listener, so the connect
        // error must come out as OpenApiException, not as an IOException.
        assertThrows(OpenApiException.class, () -> CLIENT.sendRequest(request(null)));
        OpenApiClient closed = builder("secret", "gateway-public.pem").baseUrl("http://127.0.0.1:1").build();
        assertThrows(OpenApiException.class, () -> closed.post(request(null)));
    }

    @SneakyThrows
    private static OpenApiClient.OpenApiClientBuilder builder(String secret, String gatewayKeyFile) {
        return OpenApiClient.builder()
            .baseUrl("http://127.0.0.1:" + GATEWAY.getAddress().getPort())
            .appKey("app")
            .secret(secret)
            .privateKeyPem(Files.readString(Path.of("stubs/keys/client-private.pem")))
            .zaPublicKeyPem(Files.readString(Path.of("stubs/keys", gatewayKeyFile)));
    }

    /**
     * Shared by every test: RSA sign, the given crypto type, a path with a query, and a one-field
     * body.
     */
    private static OpenApiRequest<Object> request(CryptoTypeEnum cryptoTypeEnum) {
        return OpenApiRequest.builder().signTypeEnum(SignTypeEnum.SHA256_WITH_RSA).cryptoTypeEnum(cryptoTypeEnum)
            .path("/orders?page=1").body(Map.of("orderId", "42")).build();
    }

    @SneakyThrows
    private static HttpServer start() {
        return GatewayStub.start(0, "app", "secret");
    }

}
