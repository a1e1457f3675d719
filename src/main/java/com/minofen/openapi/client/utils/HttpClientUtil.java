/*
 * Process-wide OkHttp wrapper: getInstance returns one shared instance, whose single OkHttpClient
 * (and so its connection pool) serves every call, and sendRequest runs one blocking call with a
 * JSON body.
 */
package com.minofen.openapi.client.utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientUtil {

    private static final HttpClientUtil INSTANCE = new HttpClientUtil();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient okHttpClient = new OkHttpClient();

    private HttpClientUtil() {
    }

    public static HttpClientUtil getInstance() {
        return INSTANCE;
    }

    /**
     * GET and HEAD are sent without a body, since OkHttp refuses one there. The caller closes the
     * response.
     */
    public Response sendRequest(String url, String body, Map<String, String> headers, String method)
        throws IOException {
        boolean bodiless = "GET".equals(method) || "HEAD".equals(method);
        Request.Builder builder = new Request.Builder().url(url)
            .method(method, bodiless ? null : RequestBody.create(body, JSON));
        // builder.header replaces any earlier value under the same name, and OkHttp compares names
        // case-insensitively, so keys that differ only in case leave one header.
        headers.forEach(builder::header);
        // execute blocks the calling thread; a refused connection or an unreachable host comes out
        // as IOException.
        return okHttpClient.newCall(builder.build()).execute();
    }

}
