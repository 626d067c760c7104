/*
 * Stand-in for the gateway platform (host): a bank plug-in's pay interface.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public interface IPay {

    EBBankPayResponse doBiz(BankPayRequest request);

    String pack(BankPayRequest request);
}
