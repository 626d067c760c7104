/*
 * Stand-in for the gateway platform (host): a bank account known to the platform.
 */
package kd.ebg.egf.common.model.bank;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankAcnt {
    private String accNo;
    private String customID;
}
