/*
 * Stand-in for the gateway platform (host): decrypts a stored proxy certificate. The stand-in keeps certificates unencrypted (cipher version 0), so the bytes are handed back as they are.
 */
package kd.ebg.egf.common.utils;

public class DesUtil {

    public static byte[] decryptProxyCert(byte[] fileBytes, String customID, int cipherVersion, String certID) {
        return fileBytes;
    }
}
