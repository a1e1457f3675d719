/*
 * One HTTP answer: status, body as T (String or a mapped class), and headers.
 */
package com.minofen.openapi.client;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OpenApiResponse<T> {

    private int statusCode;

    private T body;

    private Map<String, List<String>> headers;

}
