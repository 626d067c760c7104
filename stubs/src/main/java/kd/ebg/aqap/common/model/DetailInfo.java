/*
 * Stand-in for the gateway platform (host): a transaction detail of an account.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class DetailInfo {
    private String accNo;
    private String bankName;
    private String currency;
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    private String oppAccNo;
    private String oppBankName;
    private String oppAccName;
    private BigDecimal balance;
    private LocalDate transDate;
    private LocalDateTime transTime;
    private String bankDetailNo;
    private String bizRefNo;
    private String agentAccNo;
    private String agentAccName;
    private String agentAccBankName;
    private String vouhNo;
    private String payBankDetailSeqID;
    private String receiptNo;
    private BigDecimal transferCharge;
    private String extraAccNo;
    private String frmcod;
    private String kdFlag;
    private String explanation;
    private String jsonMap;
    private String bankVersionID;
    private String customID;
}
