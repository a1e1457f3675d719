/*
 * Null-tolerant emptiness checks; a string of only spaces counts as not empty.
 */
package com.minofen.openapi.client.utils;

public class StringUtil {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

}
