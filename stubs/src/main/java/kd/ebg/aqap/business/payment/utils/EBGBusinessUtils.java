/*
 * Stand-in for the gateway platform (host): sets payment states.
 */
package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

public class EBGBusinessUtils {

    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String stateMessage,
                                       String bankResponseCode, String bankMessage) {
        paymentInfo.setState(state);
        paymentInfo.setStateMessage(stateMessage);
        paymentInfo.setBankResponseCode(bankResponseCode);
        paymentInfo.setBankMessage(bankMessage);
    }

    public static void setPaymentStateWithoutBatchSizeCheck(List<PaymentInfo> paymentInfos, PaymentState state,
                                                            String stateMessage, String bankResponseCode, String bankMessage) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            setPaymentState(paymentInfo, state, stateMessage, bankResponseCode, bankMessage);
        }
    }
}
