/*
 * Reads what the example MT940 and MT942 handlers take from a SWIFT statement: :25: the account,
 * each :61: statement line as a detail, :62F: (closing) and :64: (closing available) as the
 * balance. A :61: whose customer reference is a stored payment's bank detail sequence ID marks that
 * payment as booked.
 */
package kd.ebg.aqap.proxy.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.egf.common.context.EBContext;

public final class SwiftStatementReader {

    /**
     * A :61: value: value date YYMMDD, optional entry date MMDD, mark C/D/RC/RD, optional funds
     * code, amount with decimal comma, transaction type, customer reference, optional //bank
     * reference; e.g. "2501020102C500,00NTRFREF1//B1".
     */
    private static final Pattern LINE = Pattern.compile(
            "(\\d{6})(\\d{4})?(RC|RD|C|D)[A-Z]?(\\d+,\\d*)[A-Z][A-Z0-9]{3}([^/\\n]*)(?://([^\\n]*))?.*", Pattern.DOTALL);

    /**
     * A balance value: mark C/D, date YYMMDD, currency, amount; e.g. "C250103EUR1299,50".
     */
    private static final Pattern BALANCE = Pattern.compile("([CD])(\\d{6})([A-Z]{3})(\\d+,\\d*).*", Pattern.DOTALL);

    private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");

    private SwiftStatementReader() {
    }

    /**
     * Adds the details, matched payments and balances of the blocks to the lists.
     *
     * @param fileName the file the blocks come from, kept as the balances' update source
     */
    public static void read(List<SwiftTextBlock> blocks, String fileName, List<OverseaDetail> details,
                            List<PaymentInfo> payments, List<OverseaBalance> balances) {
        String bankVersionID = EBContext.getContext().getBankVersionID();
        for (SwiftTextBlock block : blocks) {
            String accNo = null;
            OverseaBalance balance = null;
            List<OverseaDetail> blockDetails = new ArrayList<>();
            for (Map.Entry<String, String> field : block.getFields()) {
                String tag = field.getKey();
                String value = field.getValue().trim();
                if ("25".equals(tag)) {
                    accNo = value;
                } else if ("61".equals(tag)) {
                    blockDetails.add(toDetail(value, accNo, bankVersionID, payments));
                } else if ("62F".equals(tag) || "64".equals(tag)) {
                    Matcher m = match(BALANCE, value, tag);
                    if (balance == null) {
                        balance = new OverseaBalance();
                        balance.setNumber(accNo);
                        balance.setBankVersion(bankVersionID);
                        balance.setUpdateSource(fileName);
                        balances.add(balance);
                    }
                    BigDecimal amount = amount(m.group(4));
                    amount = "D".equals(m.group(1)) ? amount.negate() : amount;
                    balance.setCurrency(m.group(3));
                    balance.setBalanceDate(LocalDate.parse(m.group(2), YYMMDD).atStartOfDay());
                    if ("64".equals(tag)) {
                        balance.setAvailableBalance(amount);
                    } else {
                        balance.setCurrentBalance(amount);
                    }
                }
            }
            // The lines carry no currency; the block's balance gives it.
            for (OverseaDetail detail : blockDetails) {
                detail.setCurrency(balance == null ? null : balance.getCurrency());
            }
            details.addAll(blockDetails);
        }
    }

    private static OverseaDetail toDetail(String value, String accNo, String bankVersionID, List<PaymentInfo> payments) {
        Matcher m = match(LINE, value, "61");
        OverseaDetail detail = new OverseaDetail();
        detail.setAccNo(accNo);
        detail.setBankVersionID(bankVersionID);
        detail.setTransDate(LocalDate.parse(m.group(1), YYMMDD));
        // C and RD (reversal of a debit) are credits; D and RC are debits.
        String mark = m.group(3);
        if ("C".equals(mark) || "RD".equals(mark)) {
            detail.setCreditAmount(amount(m.group(4)));
        } else {
            detail.setDebitAmount(amount(m.group(4)));
        }
        String customerReference = m.group(5).trim();
        String bankReference = m.group(6) == null ? "" : m.group(6).trim();
        detail.setBizRefNo(customerReference);
        detail.setBankDetailNo(bankReference.isEmpty() ? null : bankReference);
        PaymentInfo payment = customerReference.isEmpty() ? null
                : OverseaDBHelper.getPaymentInfoByBankDetailSeqId(customerReference);
        if (payment != null) {
            EBGBusinessUtils.setPaymentState(payment, PaymentState.SUCCESS, "booked on the statement", null, bankReference);
            detail.setPayBankDetailSeqID(customerReference);
            payments.add(payment);
        }
        return detail;
    }

    private static Matcher match(Pattern pattern, String value, String tag) {
        Matcher m = pattern.matcher(value);
        if (!m.matches()) {
            throw new IllegalArgumentException("unreadable :" + tag + ": " + value);
        }
        return m;
    }

    private static BigDecimal amount(String swiftAmount) {
        return new BigDecimal(swiftAmount.replace(',', '.'));
    }
}
