/*
 * Stand-in for the gateway platform (host): a pay response.
 */
package kd.ebg.aqap.business.payment.bank;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EBBankPayResponse {
    private List<PaymentInfo> paymentInfos;
}
