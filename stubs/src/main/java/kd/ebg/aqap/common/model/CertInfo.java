/*
 * Stand-in for the gateway platform (host): a certificate kept for a bank login. The stand-in keeps the content Base64-encoded and unencrypted (cipher version 0).
 */
package kd.ebg.aqap.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CertInfo {
    private String certID;
    private String bankConfigID;
    private String bankLoginID;
    private String customID;
    private String fileContent;
}
