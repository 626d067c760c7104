/*
 * Stand-in for the gateway platform (host): an account balance row.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class BalanceInfo {
    private String accNo;
    private String currency;
    private BigDecimal currentBalance;
    private BigDecimal availableBalance;
    private LocalDateTime balanceDateTime;
    private String bankVersionID;
    private String updateSource;
}
