/*
 * Stand-in for the gateway platform (host): builds the platform exceptions.
 */
package kd.ebg.egf.common.exception;

public class EBExceiptionUtil {

    public static RuntimeException payFailException(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }

    public static RuntimeException serviceException(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }
}
