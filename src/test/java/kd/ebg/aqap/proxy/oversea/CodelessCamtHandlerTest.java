/*
 * Drives the codeless camt.053 and camt.052 handlers end to end. Each test sets c52; run then
 * saves two codeless definitions once per instance, with details repeated per Ntry and balances
 * per Bal. It writes XML built by doc, stmt and ntry into the local mt940 or mt942 folder and
 * starts a plug-in with the given detail and balance biz codes. Results are read back as the
 * DetailInfo rows of this customID and the BalanceInfo rows of this bankVersionID. c52 must be set
 * before any other helper is called, because grp, st, name, doc and run all branch on it.
 */
package kd.ebg.aqap.proxy.oversea;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.framework.services.DetailInfoService;
import kd.ebg.aqap.common.model.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BalanceInfoRepository;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.framework.service.codeless.CodeLessService;
import kd.ebg.egf.common.model.codeless.CodeLess;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The codeless camt handlers run as the gateway runs them, on camt.053 (false) and camt.052 (true)
 * files parsed by definitions registered for the bank version.
 */
class CodelessCamtHandlerTest extends OverseaTestSupport {

    /**
     * An IBAN other than ACC_NO. The tests expect its entries to be dropped while its balance is
     * still saved.
     */
    static final String OTHER = "GB29NWBK60161331926819";

    /** A camt.053 plug-in: it only names its business codes. */
    static class Camt053 extends AbstractCodelessCAMTHandler {
        /**
         * Returned as the detail and balance biz codes. The tests pass an empty string for one of
         * them and expect that pass to save nothing.
         */
        final String d, b;
        /**
         * Returned by isDealPay. With true, the tests expect a submitted payment whose
         * bankDetailSeqID equals an entry's EndToEndId to become SUCCESS.
         */
        final boolean pay;

        Camt053(String d, String b, boolean pay) {
            this.d = d;
            this.b = b;
            this.pay = pay;
        }

        protected String getDetailBizCode() { return d; }
        protected String getBalanceBizCode() { return b; }
        protected boolean isTodayFile(File file) { return false; }
        public boolean isNeedToProcessFile(String name) { return true; }
        public boolean isDealPay() { return pay; }
    }

    /** A camt.052 plug-in: it only names its business codes. */
    static class Camt052 extends AbstractCodelessCAMT052Handler {
        final String d, b;
        final boolean pay;

        Camt052(String d, String b, boolean pay) {
            this.d = d;
            this.b = b;
            this.pay = pay;
        }

        protected String getDetailBizCode() { return d; }
        protected String getBalanceBizCode() { return b; }
        protected boolean isTodayFile(File file) { return false; }
        public boolean isNeedToProcessFile(String name) { return true; }
        public boolean isDealPay() { return pay; }
    }

    /**
     * c52 picks camt.052 over camt.053 for the element names, namespace, file names, folder and
     * handler class. defined keeps run from saving the definitions again on later calls in the
     * same instance.
     */
    boolean c52, defined;

    /** Group and statement (report) element of the file kind. */
    String grp() { return c52 ? "BkToCstmrAcctRpt" : "BkToCstmrStmt"; }
    String st() { return c52 ? "Rpt" : "Stmt"; }

    /** A definition whose biz code is the interface's D or B; accNo from the document root. */
    void define(String iface, String repeater, String... keyPaths) {
        // Maps each target field to a path. accNo is absolute from /Document, the other paths are
        // read inside the repeated element, and Amt@Ccy takes the Ccy attribute of Amt.
        Map<String, String> fields = new HashMap<>();
        fields.put("accNo", "/Document/" + grp() + "/" + st() + "/Acct/Id/IBAN");
        fields.put("currency", "Amt@Ccy");
        // keyPaths holds name/path pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name. A pair that repeats accNo or currency replaces the default.
        for (int i = 0; i < keyPaths.length; i += 2) {
            fields.put(keyPaths[i], keyPaths[i + 1]);
        }
        CodeLess c = new CodeLess();
        c.setBankVersionID(bankVersionID);
        c.setInterfaceCode(iface);
        // Takes the sixth character: "queryDetail" gives "D" and "queryBalance" gives "B", the
        // codes the tests build the handlers with.
        c.setBizCode(iface.substring(5, 6));
        c.setApp("QUERY");
        c.setRepeater(repeater);
        c.setFields(fields);
        CodeLessService.getInstance().save(c);
    }

    /** Registers the definitions (codes D and B), places the files and runs the handler. */
    void run(String d, String b, boolean pay, String... namesAndXml) throws Exception {
        // onePassSkippedOrFailingLeavesTheOther calls run four times, and this flag saves the two
        // definitions only on the first call.
        if (!defined) {
            defined = true;
            // The conditions CdtDbtInd=CRDT and =DBIT send Amt to creditAmount or debitAmount, and
            // savesDetailsAndBalances expects the other amount to be zero. kdFlag takes the
            // EndToEndId, the value the payment test matches against the saved payment's
            // bankDetailSeqID.
            define("queryDetail", "Ntry", "creditAmount", "Amt?CdtDbtInd=CRDT", "debitAmount", "Amt?CdtDbtInd=DBIT",
                    "transDate", "BookgDt/Dt", "kdFlag", "NtryDtls/TxDtls/Refs/EndToEndId");
            define("queryBalance", "Bal", "currentBalance", "Amt", "balanceDateTime", "Dt/Dt");
        }
        // camt.052 files go to the mt942 folder and camt.053 files to mt940. createDirectories
        // accepts a folder that already exists, so repeated runs reuse it.
        Path dir = Files.createDirectories(local(c52 ? "mt942" : "mt940"));
        for (int i = 0; i < namesAndXml.length; i += 2) {
            Files.write(dir.resolve(namesAndXml[i]), namesAndXml[i + 1].getBytes("UTF-8"));
        }
        // Both kinds get the same codes and pay flag, so one initContext-then-run sequence serves
        // either. initContext must come first, and each run gets a fresh context.
        AbstractBizHandler h = c52 ? new Camt052(d, b, pay) : new Camt053(d, b, pay);
        h.initContext(newContext());
        h.run();
    }

    String doc(String... stmts) {
        return "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.05" + (c52 ? 2 : 3) + ".001.02\"><" + grp() + ">"
                + String.join("", stmts) + "</" + grp() + "></Document>";
    }

    String stmt(String iban, String bal, String... ntries) {
        return "<" + st() + "><Acct><Id><IBAN>" + iban + "</IBAN></Id></Acct><Bal><Amt Ccy=\"EUR\">" + bal
                + "</Amt><Dt><Dt>2024-05-02</Dt></Dt></Bal>" + String.join("", ntries) + "</" + st() + ">";
    }

    static String ntry(String amt, String ccy, String cd, String ref) {
        return "<Ntry><Amt Ccy=\"" + ccy + "\">" + amt + "</Amt><CdtDbtInd>" + cd + "</CdtDbtInd><BookgDt><Dt>2024-05-02"
                + "</Dt></BookgDt><NtryDtls><TxDtls><Refs><EndToEndId>" + ref + "</EndToEndId></Refs></TxDtls></NtryDtls></Ntry>";
    }

    String name(int n) {
        return (c52 ? "camt052_" : "camt053_") + n + ".xml";
    }

    List<DetailInfo> details() {
        return DetailInfoService.getInstance().findAll().stream().filter(x -> customID.equals(x.getCustomID())).collect(toList());
    }

    List<BalanceInfo> balances() {
        return SpringContextUtil.getBean(BalanceInfoRepository.class).findAll().stream()
                .filter(x -> bankVersionID.equals(x.getBankVersionID())).collect(toList());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void savesDetailsAndBalances(boolean c52) throws Exception {
        this.c52 = c52;
        // Taken before the run. For camt.052 the balance time is expected to be no earlier than
        // this, while camt.053 takes the start of the Bal date.
        LocalDateTime start = LocalDateTime.now();
        run("D", "B", false, name(1), doc(stmt(ACC_NO, "100.00", ntry("12.50", "978", "CRDT", "E1"),
                ntry("3.00", "EUR", "DBIT", "E2"))));
        List<DetailInfo> ds = details();
        assertEquals(2, ds.size());
        // Index 0 is the credit because the test expects the rows in the order of the entries in
        // the file.
        DetailInfo cr = ds.get(0), db = ds.get(1);
        assertEquals(new BigDecimal("12.50"), cr.getCreditAmount());
        assertEquals(BigDecimal.ZERO, cr.getDebitAmount());
        assertEquals(new BigDecimal("3.00"), db.getDebitAmount());
        assertEquals(BigDecimal.ZERO, db.getCreditAmount());
        for (DetailInfo x : ds) {
            assertEquals(ACC_NO, x.getAccNo());
            assertEquals("EUR", x.getCurrency());
            assertEquals(LocalDate.of(2024, 5, 2), x.getTransDate());
        }
        assertEquals("E1", cr.getKdFlag());
        List<BalanceInfo> bs = balances();
        assertEquals(1, bs.size());
        BalanceInfo b = bs.get(0);
        assertEquals(ACC_NO, b.getAccNo());
        assertEquals(new BigDecimal("100.00"), b.getCurrentBalance());
        assertEquals("EUR", b.getCurrency());
        assertEquals(name(1), b.getUpdateSource());
        if (c52) {
            assertFalse(b.getBalanceDateTime().isBefore(start));
        } else {
            assertEquals(LocalDate.of(2024, 5, 2).atStartOfDay(), b.getBalanceDateTime());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void unknownAccountDroppedAndPaymentMatched(boolean c52) throws Exception {
        this.c52 = c52;
        // A submitted payment whose bankDetailSeqID equals the EndToEndId of the debit entry under
        // ACC_NO.
        PaymentInfo p = new PaymentInfo();
        p.setBankDetailSeqID("P" + customID);
        p.setState(PaymentState.SUBMITED);
        SpringContextUtil.getBean(PaymentInfoRepository.class).save(p);
        run("D", "B", true, name(1), doc(stmt(OTHER, "1", ntry("5", "EUR", "CRDT", "X")),
                stmt(ACC_NO, "2", ntry("7", "EUR", "DBIT", "P" + customID))));
        List<DetailInfo> ds = details();
        assertEquals(1, ds.size());
        assertEquals("P" + customID, ds.get(0).getKdFlag());
        assertEquals(new BigDecimal("7"), ds.get(0).getDebitAmount());
        // Both balances are kept in statement order, so OTHER, "1", ACC_NO and "2" join in that
        // sequence.
        assertEquals(OTHER + "1" + ACC_NO + "2", balances().stream()
                .map(b -> b.getAccNo() + b.getCurrentBalance()).reduce("", String::concat));
        PaymentInfo stored = SpringContextUtil.getBean(PaymentInfoRepository.class).findByBankDetailSeqID("P" + customID);
        assertEquals(PaymentState.SUCCESS, stored.getState());
        assertEquals("PAY_SUCCESS", stored.getBankResponseCode());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void onePassSkippedOrFailingLeavesTheOther(boolean c52) throws Exception {
        this.c52 = c52;
        // With an empty detail code the run is expected to save the balance of file 1 but no
        // detail.
        run("", "B", false, name(1), doc(stmt(ACC_NO, "1", ntry("5", "EUR", "CRDT", "A"))));
        assertEquals(0, details().size());
        assertEquals(1, balances().size());
        run("D", "", false, name(2), doc(stmt(ACC_NO, "2", ntry("6", "EUR", "CRDT", "B"))));
        assertEquals(1, details().size());
        assertEquals(1, balances().size());
        // File 3 has the amount "1,5" and file 4 the balance "x". The detail pass of file 3 is
        // expected to save neither C nor D while keeping its balance; file 4 keeps detail E but
        // loses its balance.
        run("D", "B", false, name(3), doc(stmt(ACC_NO, "3", ntry("1,5", "EUR", "CRDT", "C"),
                ntry("8", "EUR", "CRDT", "D"))), name(4), doc(stmt(ACC_NO, "x", ntry("9", "EUR", "CRDT", "E"))));
        assertEquals("B,E", details().stream().map(DetailInfo::getKdFlag).reduce((x, y) -> x + "," + y).get());
        // For camt.053 this is camt053_1.xml followed by camt053_3.xml. name(2) is absent because
        // its balance code was empty, and name(4) because its balance failed.
        assertEquals(name(1) + name(3), balances().stream().map(BalanceInfo::getUpdateSource).reduce("", String::concat));
        // An entry without a booking date is saved with the dated one beside it.
        run("D", "", false, name(5), doc(stmt(ACC_NO, "5", ntry("1", "EUR", "CRDT", "F"),
                ntry("2", "EUR", "CRDT", "G").replace("2024-05-02", ""))));
        assertEquals("B,E,F,G", details().stream().map(DetailInfo::getKdFlag).reduce((x, y) -> x + "," + y).get());
    }
}
