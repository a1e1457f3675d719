/*
 * Holds one call's inputs for OpenApiClient. A non-null crypto type switches on encryption, and
 * the path is appended to the base URL.
 */
package com.minofen.openapi.client;

import com.minofen.openapi.client.common.enmus.CryptoTypeEnum;
import com.minofen.openapi.client.common.enmus.SignTypeEnum;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.Singular;

@Data
@Builder
public class OpenApiRequest<T> {

    private T body;

    @NonNull
    private SignTypeEnum signTypeEnum;

    private CryptoTypeEnum cryptoTypeEnum;

    private String method;

    private String path;

    @Singular
    private Map<String, String> headers;

}
