/*
 * Stand-in for the gateway platform (host): reads a stored secret. The stand-in stores every secret as plain Base64 data, cipher version 0.
 */
package kd.ebg.egf.common.framework.security.manage;

public class AESCipherSecurity {

    public CipherInfo getCipherInfo(String data) {
        CipherInfo cipherInfo = new CipherInfo();
        cipherInfo.setCipherVersion(0);
        cipherInfo.setCipherData(data);
        return cipherInfo;
    }
}
