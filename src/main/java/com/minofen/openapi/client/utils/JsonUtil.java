/*
 * Converts between objects and JSON text with one shared Jackson ObjectMapper, and passes String
 * values through unchanged in both directions.
 */
package com.minofen.openapi.client.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public class JsonUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    @SneakyThrows
    public static <T> String toJson(T object) {
        // A String comes back as is, not quoted: toJson("abc") gives abc rather than "abc".
        if (object instanceof String) {
            return (String) object;
        }
        return objectMapper.valueToTree(object).toString();
    }

    @SneakyThrows
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (clazz == String.class) {
            return (T) json;
        }
        return objectMapper.readValue(json, clazz);
    }

    @SneakyThrows
    public static <T> T fromJson(String json, TypeReference<T> typeReference) {
        // Only a TypeReference whose type is exactly String skips parsing. A type such as
        // List<String> is still parsed.
        if (typeReference.getType() == String.class) {
            return (T) json;
        }
        return objectMapper.readValue(json, typeReference);
    }

}
