/*
 * Unchecked OpenApiException that carries a refused call's HTTP status and errCode, both also put
 * into the message, so one OpenApiException catch covers it.
 */
package com.minofen.openapi.client.exception;

import lombok.Getter;

/**
 * The gateway answered a non-200 status with an errCode.
 */
@Getter
public class GatewayException extends OpenApiException {

    private final int statusCode;

    private final String errCode;

    public GatewayException(int statusCode, String errCode) {
        super(String.format("gateway error, statusCode=%s, errCode=%s", statusCode, errCode));
        this.statusCode = statusCode;
        this.errCode = errCode;
    }

}
