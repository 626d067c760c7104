/*
 * Stand-in for the gateway platform (host): string helpers.
 */
package kd.ebg.egf.common.utils.string;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String byteToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
