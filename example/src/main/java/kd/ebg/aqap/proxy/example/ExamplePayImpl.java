/*
 * A minimal pay plug-in for an example overseas bank. It packs a payment request into a plain CSV
 * file, one line per payment, and names the file after the first payment's bank detail sequence
 * id. AbstractOverseaPayImpl does the rest: storing, optional PGP, upload and payment states.
 */
package kd.ebg.aqap.proxy.example;

import java.util.List;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.bank.AbstractOverseaPayImpl;
import kd.ebg.egf.common.context.RequestContextUtils;

/**
 * Example bank's payment file: CSV lines of bankDetailSeqID, accNo, incomeAccNo, incomeAccName,
 * amount and currency.
 */
public class ExamplePayImpl extends AbstractOverseaPayImpl {

    /**
     * One line per payment, each ended by a line feed.
     */
    @Override
    public String pack(BankPayRequest request) {
        StringBuilder sb = new StringBuilder();
        for (PaymentInfo info : request.getPaymentInfos()) {
            sb.append(info.getBankDetailSeqID()).append(',')
                    .append(info.getAccNo()).append(',')
                    .append(info.getIncomeAccNo()).append(',')
                    .append(info.getIncomeAccName()).append(',')
                    .append(info.getAmount().toPlainString()).append(',')
                    .append(info.getCurrency()).append('\n');
        }
        return sb.toString();
    }

    /**
     * "PAY_" plus the first payment's bank detail sequence id, ending ".csv", or ".csv.pgp" when
     * the bank parameter is_need_pgp is "true".
     */
    @Override
    protected String getPayFileName(BankPayRequest payRequest) {
        List<PaymentInfo> infos = payRequest.getPaymentInfos();
        String name = "PAY_" + infos.get(0).getBankDetailSeqID() + ".csv";
        if ("true".equalsIgnoreCase(RequestContextUtils.getBankParameterValue("is_need_pgp"))) {
            name += ".pgp";
        }
        return name;
    }
}
