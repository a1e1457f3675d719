/*
 * Wraps one HTTP call to the gateway in a fixed pipeline: the body is serialized to JSON,
 * optionally encrypted with a fresh key that is wrapped under the gateway public key, then signed
 * with the client private key over the app key, secret, body and a millisecond timestamp. The
 * response is checked for a gateway error code, its signature is verified with the gateway public
 * key, it is decrypted when the request asked for encryption, and it is parsed into the caller's
 * type. The verb helpers only set the method on the request and delegate to sendRequest, so every
 * call shares the configured keys and credentials.
 */
package com.minofen.openapi.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.minofen.openapi.client.exception.GatewayException;
import com.minofen.openapi.client.exception.OpenApiException;
import com.minofen.openapi.client.strategy.CryptoAlgorithmStrategy;
import com.minofen.openapi.client.strategy.SignAlgorithmStrategy;
import com.minofen.openapi.client.utils.HttpClientUtil;
import com.minofen.openapi.client.utils.JsonUtil;
import com.minofen.openapi.client.utils.MillisecondClock;
import com.minofen.openapi.client.utils.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;
import okhttp3.ResponseBody;

@Slf4j
@Builder
@Data
public class OpenApiClient {

    /**
     * PEM public key of the gateway side; it wraps the per-request key and verifies response
     * signatures. The builder does not reject null here.
     */
    private final String zaPublicKeyPem;

    /**
     * PEM private key of the client; it signs each request and unwraps the key carried in
     * encrypted responses. The builder does not reject null here either.
     */
    private final String privateKeyPem;

    /**
     * The three annotated fields make build() throw NullPointerException when left unset.
     */
    @NonNull
    private final String appKey;

    @NonNull
    private final String secret;

    /**
     * Concatenated directly with request.getPath(), so any slash between the two must come from
     * one of them.
     */
    @NonNull
    private final String baseUrl;

    /**
     * Any IOException from the transport or from reading the body is rethrown as OpenApiException,
     * and a gateway error code surfaces as GatewayException.
     */
    public <Output> OpenApiResponse<Output> sendRequest(OpenApiRequest<?> request, final Class<Output> clazz)
        throws OpenApiException {
        // A null or empty method is rejected before any key is generated or any header is built.
        if (StringUtil.isEmpty(request.getMethod())) {
            throw new OpenApiException("request method can't be empty.");
        }
        String requestBody = JsonUtil.toJson(request.getBody());
        // Copies the caller's headers so that adding appKey, timestamp and sign leaves the request
        // object unchanged.
        Map<String, String> requestHeaders = new HashMap<>(request.getHeaders());
        requestHeaders.put("appKey", appKey);
        // With no crypto type, the plain JSON is sent and signed as it is.
        if (request.getCryptoTypeEnum() != null) {
            // A new key is drawn for each request, wrapped under the gateway public key as digEvp,
            // and used with the secret to encrypt the JSON.
            String requestAesKey = CryptoAlgorithmStrategy.key(request.getCryptoTypeEnum());
            String requestDigEvp =
                SignAlgorithmStrategy.digEvp(requestAesKey, zaPublicKeyPem, request.getSignTypeEnum());
            String requestCipTxt = CryptoAlgorithmStrategy.encrypt(requestBody, requestAesKey, secret,
                request.getCryptoTypeEnum());
            // The envelope is built by string formatting, so digEvp and cipTxt are inserted
            // verbatim.
            requestBody = String.format("{\"digEvp\":\"%s\",\"cipTxt\":\"%s\"}", requestDigEvp, requestCipTxt);
        }
        String currentTimestamp = String.valueOf(MillisecondClock.now());
        requestHeaders.put("timestamp", currentTimestamp);
        // The signature covers the final body, so for encrypted calls it is computed over the
        // envelope rather than the plain JSON. For example, appKey k, secret s, body {} and
        // timestamp 123 give the text appKey=k&secret=s&body={}&timestamp=123.
        String requestSignData =
            String.format("appKey=%s&secret=%s&body=%s&timestamp=%s", appKey, secret, requestBody, currentTimestamp);
        requestHeaders.put("sign", SignAlgorithmStrategy.sign(requestSignData, privateKeyPem,
            request.getSignTypeEnum()));
        // Try-with-resources closes both the response and its body on every exit, including the
        // exceptions thrown below.
        try (Response response = HttpClientUtil.getInstance().sendRequest(baseUrl + request.getPath(), requestBody,
            requestHeaders, request.getMethod()); ResponseBody responseBody = response.body()) {
            if (null == responseBody) {
                throw new OpenApiException("response body not found");
            }
            // The raw text is kept because the signature check runs over it before any decryption.
            String cipResponseBody = responseBody.string();
                                
            // check response code
            if (response.code() != 200) {
                // An error body that does not parse as a flat string map is ignored. A non-200
                // response without errCode then goes on to signature verification and parsing like
                // a success.
                Map<String, String> responseMap = null;
                try {
                    responseMap = JsonUtil.fromJson(cipResponseBody, new TypeReference<Map<String, String>>() {
                    });
                } catch (Exception ignored) {
                }

                if (responseMap != null && StringUtil.isNotEmpty(responseMap.get("errCode"))) {
                    throw new GatewayException(response.code(), responseMap.get("errCode"));
                }
            }
            // check response sign
            String timestamp = response.headers().get("timestamp");
            // The gateway's own timestamp header replaces the one sent, and a missing header is
            // formatted as the text null.
            String sign = response.headers().get("sign");
            String verifySignData =
                String.format("appKey=%s&secret=%s&body=%s&timestamp=%s", appKey, secret, cipResponseBody, timestamp);
            if (!SignAlgorithmStrategy
                .verify(verifySignData, sign, zaPublicKeyPem, request.getSignTypeEnum())) {
                throw new OpenApiException(
                    String.format("Signature verification failed, timestamp=%s, body=%s, sign=%s",
                        timestamp, cipResponseBody, sign));
            }
            // decrypt response body
            String resultBody;
            // Mirrors the request side: digEvp is unwrapped with the client private key to recover
            // the key that decrypts cipTxt.
            if (request.getCryptoTypeEnum() != null) {
                Map<String, String> responseMap = JsonUtil.fromJson(cipResponseBody, new TypeReference<Map<String, String>>() {});
                String responseDigEvp = responseMap.get("digEvp");
                String responseCipTxt = responseMap.get("cipTxt");
                String aesKey = SignAlgorithmStrategy.unDigEvp(responseDigEvp, privateKeyPem, request.getSignTypeEnum());
                resultBody = CryptoAlgorithmStrategy.decrypt(responseCipTxt, aesKey, secret, request.getCryptoTypeEnum());
            } else {
                resultBody = cipResponseBody;
            }
            // result
            Map<String, List<String>> responseHeaders = response.headers().toMultimap();
            Output output = JsonUtil.fromJson(resultBody, clazz);
            // statusCode carries the real HTTP code, which can be non-200 when the error body had
            // no errCode.
            return OpenApiResponse.<Output>builder()
                    .statusCode(response.code())
                    .body(output)
                    .headers(responseHeaders)
                    .build();
        } catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new OpenApiException(e.getMessage(), e);
        }
    }

    /**
     * The overloads without a class delegate with String.class as the target type.
     */
    public OpenApiResponse<String> sendRequest(OpenApiRequest<?> request) throws OpenApiException {
        return this.sendRequest(request, String.class);
    }

    public <Output> OpenApiResponse<Output> get(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        // Each verb helper overwrites the method on the passed request object, so a request reused
        // across helpers keeps the last verb set.
        request.setMethod("GET");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> get(OpenApiRequest<?> request) throws OpenApiException {
        return this.get(request, String.class);
    }

    public <Output> OpenApiResponse<Output> post(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        request.setMethod("POST");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> post(OpenApiRequest<?> request) throws OpenApiException {
        return this.post(request, String.class);
    }

    public <Output> OpenApiResponse<Output> put(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        request.setMethod("PUT");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> put(OpenApiRequest<?> request) throws OpenApiException {
        return this.put(request, String.class);
    }

    public <Output> OpenApiResponse<Output> delete(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        request.setMethod("DELETE");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> delete(OpenApiRequest<?> request) throws OpenApiException {
        return this.delete(request, String.class);
    }

    public <Output> OpenApiResponse<Output> head(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        request.setMethod("HEAD");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> head(OpenApiRequest<?> request) throws OpenApiException {
        return this.head(request, String.class);
    }

    public <Output> OpenApiResponse<Output> patch(OpenApiRequest<?> request, final Class<Output> clazz)
            throws OpenApiException {
        request.setMethod("PATCH");
        return this.sendRequest(request, clazz);
    }

    public OpenApiResponse<String> patch(OpenApiRequest<?> request) throws OpenApiException {
        return this.patch(request, String.class);
    }

}
