/*
 * Stand-in for the gateway platform (host): the payment store, in memory, keyed by bank detail sequence ID.
 */
package kd.ebg.aqap.common.model.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentInfoRepository {

    private final Map<String, PaymentInfo> payments = new ConcurrentHashMap<>();

    public void save(PaymentInfo paymentInfo) {
        payments.put(paymentInfo.getBankDetailSeqID(), paymentInfo);
    }

    public PaymentInfo findByBankDetailSeqID(String bankDetailSeqID) {
        return payments.get(bankDetailSeqID);
    }

    public List<PaymentInfo> findAll() {
        return new ArrayList<>(payments.values());
    }
}
