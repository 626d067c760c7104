/*
 * Stand-in for the gateway platform (host): argument checks.
 */
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
