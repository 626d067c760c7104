/*
 * Stand-in for the gateway platform (host): a payment of a pay request.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class PaymentInfo {
    private String bankDetailSeqID;
    private String accNo;
    private String incomeAccNo;
    private String incomeAccName;
    private BigDecimal amount;
    private String currency;
    private PaymentState state;
    private String stateMessage;
    private String bankResponseCode;
    private String bankMessage;
}
