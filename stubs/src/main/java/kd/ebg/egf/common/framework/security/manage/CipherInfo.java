/*
 * Stand-in for the gateway platform (host): a stored secret split into cipher version and cipher data.
 */
package kd.ebg.egf.common.framework.security.manage;

import lombok.Data;

@Data
public class CipherInfo {
    private int cipherVersion;
    private String cipherData;
    private byte[] fileBytes;
}
