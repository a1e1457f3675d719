package com.minofen.openapi.client.exception;

/**
 * Unchecked failure of a request, a key or a cipher.
 */
public class OpenApiException extends RuntimeException {

    public OpenApiException(String message) {
        super(message);
    }

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
    }

}
