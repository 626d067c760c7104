/*
 * Stand-in for the gateway platform (host): the payment store, in memory, keyed by bank detail
 * sequence ID. Like a database it keeps copies: a change to a payment counts once it is saved.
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
        payments.put(paymentInfo.getBankDetailSeqID(), paymentInfo.toBuilder().build());
    }

    public PaymentInfo findByBankDetailSeqID(String bankDetailSeqID) {
        PaymentInfo held = payments.get(bankDetailSeqID);
        return held == null ? null : held.toBuilder().build();
    }

    public List<PaymentInfo> findAll() {
        List<PaymentInfo> copies = new ArrayList<>();
        payments.values().forEach(held -> copies.add(held.toBuilder().build()));
        return copies;
    }
}
