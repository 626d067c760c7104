/*
 * Stand-in for the gateway platform (host): the settings of a bank version.
 */
package kd.ebg.aqap.common.framework.frame;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankVersion {
    private String bankVersionID;
    private boolean needDeleteSftpFile;
}
