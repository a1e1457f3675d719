/*
 * Checks that toJson passes a String through untouched and serialises other values, null as
 * "null", and that fromJson returns non-JSON text unchanged when the target is String.
 */
package com.minofen.openapi.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    @Test
    void stringPassesThroughAndObjectsBecomeJson() {
        assertEquals("{\"a\": 1}", JsonUtil.toJson("{\"a\": 1}"));
        assertEquals("{\"a\":1}", JsonUtil.toJson(Map.of("a", 1)));
        assertEquals("null", JsonUtil.toJson(null));
        assertEquals("not json", JsonUtil.fromJson("not json", String.class));
        assertEquals(Map.of("a", 1), JsonUtil.fromJson("{\"a\":1}", Map.class));
    }

}
