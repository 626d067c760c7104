/*
 * Example bank plug-in's acknowledgement handler: reads pain.002 payment status reports and gives
 * each reported payment its new state.
 */
package kd.ebg.aqap.proxy.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractACKHandler;
import kd.ebg.aqap.proxy.oversea.utils.JDom11Utils;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * pain.002 acknowledgements of the example bank, named like ACK_1.xml.
 */
public class ExampleAckHandler extends AbstractACKHandler {

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        String name = fileName.toUpperCase(Locale.ENGLISH);
        return name.contains("ACK") || name.contains("PAIN.002") || name.contains("PAIN002");
    }

    /**
     * Each TxInfAndSts whose OrgnlEndToEndId is a stored payment's bank detail sequence ID gives
     * that payment the state of its TxSts: ACSC SUCCESS, RJCT FAIL, any other SUBMITED. A file that
     * cannot be read throws, so the run stops before backing it up.
     */
    @Override
    protected List<PaymentInfo> processFile(File file) {
        List<PaymentInfo> payments = new ArrayList<>();
        Element root;
        try {
            root = getRootFromFile(file, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read ACK file " + file.getName(), e);
        }
        Namespace ns = root.getNamespace();
        Element report = JDom11Utils.getUnNullChildElement(root, "CstmrPmtStsRpt", ns);
        for (Element group : report.getChildren("OrgnlPmtInfAndSts", ns)) {
            for (Element tx : group.getChildren("TxInfAndSts", ns)) {
                String endToEndId = JDom11Utils.getChildText(tx, "OrgnlEndToEndId", ns);
                PaymentInfo payment = endToEndId == null ? null
                        : OverseaDBHelper.getPaymentInfoByBankDetailSeqId(endToEndId.trim());
                if (payment == null) {
                    continue;
                }
                String status = String.valueOf(JDom11Utils.getChildText(tx, "TxSts", ns)).trim();
                String reason = JDom11Utils.getChildText(JDom11Utils.getChildElement(tx, "StsRsnInf", ns), "AddtlInf", ns);
                EBGBusinessUtils.setPaymentState(payment, toState(status), status, status, reason);
                payments.add(payment);
            }
        }
        return payments;
    }

    private static PaymentState toState(String status) {
        if ("ACSC".equals(status)) {
            return PaymentState.SUCCESS;
        }
        return "RJCT".equals(status) ? PaymentState.FAIL : PaymentState.SUBMITED;
    }
}
