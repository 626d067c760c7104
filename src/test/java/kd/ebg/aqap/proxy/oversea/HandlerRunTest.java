/*
 * Runs the example MT940, MT942 and acknowledgement plug-ins with initContext then run.
 * Beforehand, file places each input both in a local folder and in the SFTP server's download
 * folder under sftpRoot. Each test then checks the stored BankFile rows, details, balances and
 * payment states, the local _bak folders and what is left on the server. bankParameters switch on
 * the sshd client and PGP decryption, and registering the bank version with false stops removal
 * from the server. Rows are read back filtered by customID or bankVersionID, so only this test's
 * data is checked.
 */
package kd.ebg.aqap.proxy.oversea;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.framework.services.DetailInfoService;
import kd.ebg.aqap.common.model.BalanceInfo;
import kd.ebg.aqap.common.model.BankFile;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BalanceInfoRepository;
import kd.ebg.aqap.common.model.repository.BankFileRepository;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.example.ExampleAckHandler;
import kd.ebg.aqap.proxy.example.ExampleMT940Handler;
import kd.ebg.aqap.proxy.example.ExampleMT942Handler;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.util.io.Streams;
import org.junit.jupiter.api.Test;

/**
 * The statement, intraday and acknowledgement runs, each started the way the gateway starts a
 * handler, with the example bank plug-ins.
 */
class HandlerRunTest extends OverseaTestSupport {

    /** One statement of the known account: a credit, and a debit that books payment "<customID>P". */
    private String mt940() {
        // The :61: lines give a credit of 500,00 booked 2025-01-02 with reference B1 and a debit
        // of 200,5 with reference B2. The opening 1000,00 plus 500,00 minus 200,5 matches the
        // closing C 1299,50 of 2025-01-03, which the test expects as the balance at midnight.
        return "{1:F01BANKDEFFAXXX0000000000}{2:O940}{4:\n:20:S1\n:25:" + ACC_NO + "\n:28C:1/1\n"
                + ":60F:C250101EUR1000,00\n:61:2501020102C500,00NTRFNONREF//B1\n:86:salary\n"
                + ":61:250103D200,5NTRF" + customID + "P//B2\n:62F:C250103EUR1299,50\n-}\n";
    }

    /** Puts the file in the local folder and, with the same name, in the server's download folder. */
    private File file(String folder, String name, byte[] content, long age) throws Exception {
        // The server copy lets the download-folder assertions show which files the run removed.
        // Files.write does not create that folder, so it must already exist, unlike the local one
        // created below.
        Files.write(sftpRoot.resolve("download").resolve(name), content);
        Path p = local(folder).resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, content);
        // Back-dates the local copy by age milliseconds. In the PGP test the ages 3000, 2000 and
        // 1000 make A the oldest and C the newest.
        p.toFile().setLastModified(System.currentTimeMillis() - age);
        return p.toFile();
    }

    private File file(String folder, String name, String content) throws Exception {
        return file(folder, name, content.getBytes(StandardCharsets.UTF_8), 0);
    }

    private void run(AbstractOverseaHandler h) {
        h.initContext(newContext());
        h.run();
    }

    /**
     * File.list gives null for a missing folder, which counts as empty here. TreeSet sorts the
     * names so they compare equal to set().
     */
    private Set<String> names(Path dir) {
        String[] list = dir.toFile().list();
        return new TreeSet<>(Arrays.asList(list == null ? new String[0] : list));
    }

    private Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    /**
     * LinkedHashMap keeps findAll's order, so tests can check processing order through keySet.
     */
    private Map<String, BankFile> bankFiles() {
        Map<String, BankFile> files = new LinkedHashMap<>();
        SpringContextUtil.getBean(BankFileRepository.class).findAll().stream()
                .filter(f -> customID.equals(f.getCustomID())).forEach(f -> files.put(f.getFileName(), f));
        return files;
    }

    private List<DetailInfo> details() {
        return DetailInfoService.getInstance().findAll().stream()
                .filter(d -> customID.equals(d.getCustomID())).collect(Collectors.toList());
    }

    private List<BalanceInfo> balances() {
        return SpringContextUtil.getBean(BalanceInfoRepository.class).findAll().stream()
                .filter(b -> bankVersionID.equals(b.getBankVersionID())).collect(Collectors.toList());
    }

    private void payment(String id, PaymentState state) {
        PaymentInfo p = new PaymentInfo();
        p.setBankDetailSeqID(customID + id);
        p.setState(state);
        SpringContextUtil.getBean(PaymentInfoRepository.class).save(p);
    }

    private PaymentState state(String id) {
        return SpringContextUtil.getBean(PaymentInfoRepository.class).findByBankDetailSeqID(customID + id).getState();
    }

    @Test
    void mt940RunStoresStatementBacksUpAndDeletesOnServer() throws Exception {
        // Stored as customID plus "P", the debit line's reference, so the run is expected to move
        // this payment from SUBMITED to SUCCESS.
        payment("P", PaymentState.SUBMITED);
        // A file that exists only on the server and is never placed locally; the run is expected
        // to leave it there.
        Files.write(sftpRoot.resolve("download/OTHER.txt"), new byte[1]);
        // Older, listed last by name and by creation; an unknown account's statement.
        file("mt940", "mt940_camt53.txt", ("{4:\n:25:XX00\n:61:250104C1,NTRFNONREF//B3\n:62F:C250104EUR1,\n-}\n")
                .getBytes(StandardCharsets.UTF_8), 60_000);
        file("mt940", "MT940_1.txt", mt940());
        run(new ExampleMT940Handler());

        Map<String, BankFile> files = bankFiles();
        // The back-dated file comes first although MT940_1.txt sorts first by name, because 'M'
        // precedes 'm'. The expected order therefore follows file age, not name.
        assertEquals("[mt940_camt53.txt, MT940_1.txt]", files.keySet().toString());
        // The type follows the name: camt53 in it gives CAMT053 although the content is an MT940
        // block. Its account XX00 is unknown and adds no detail, which is why only two details
        // follow.
        assertEquals("CAMT053", files.get("mt940_camt53.txt").getFileType());
        assertEquals("MT940", files.get("MT940_1.txt").getFileType());
        assertEquals(mt940(), files.get("MT940_1.txt").getFileContent());

        List<DetailInfo> details = details();
        assertEquals(2, details.size());
        DetailInfo credit = details.get(0), debit = details.get(1);
        assertEquals(ACC_NO, credit.getAccNo());
        assertEquals(LocalDate.of(2025, 1, 2), credit.getTransDate());
        assertEquals(new BigDecimal("500.00"), credit.getCreditAmount());
        assertEquals("B1", credit.getBankDetailNo());
        assertEquals("EUR", credit.getCurrency());
        assertEquals(new BigDecimal("200.5"), debit.getDebitAmount());
        // The MT940 debit leaves creditAmount null, where the codeless camt handlers store zero.
        assertNull(debit.getCreditAmount());
        assertEquals(PaymentState.SUCCESS, state("P"));

        BalanceInfo balance = balances().stream().filter(b -> ACC_NO.equals(b.getAccNo())).findFirst().get();
        assertEquals(new BigDecimal("1299.50"), balance.getCurrentBalance());
        assertEquals("EUR", balance.getCurrency());
        assertEquals(LocalDateTime.of(2025, 1, 3, 0, 0), balance.getBalanceDateTime());
        assertEquals("MT940_1.txt", balance.getUpdateSource());

        // Both files leave the local folder for mt940_bak and are deleted on the server, where
        // only OTHER.txt stays.
        assertEquals(set(), names(local("mt940")));
        assertEquals(set("MT940_1.txt", "mt940_camt53.txt"), names(local("mt940_bak")));
        assertEquals(set("OTHER.txt"), names(sftpRoot.resolve("download")));
    }

    @Test
    void mt942RunStoresIntradayLinesAndDeletesThroughSshd() throws Exception {
        // With the sshd switch on, the download folder is expected to end up empty all the same.
        bankParameters.put("sftp_is_use_sshd", "true");
        // The :61: credit of 75,25 carries reference B9, and the :64: closing C 1075,25 is
        // expected as the available balance 1075.25.
        String mt942 = "{4:\n:20:I1\n:25:" + ACC_NO + "\n:28C:1/1\n:34F:EURC0,\n:13D:2501021200+0100\n"
                + ":61:250102C75,25NTRFNONREF//B9\n:90C:1EUR75,25\n:64:C250102EUR1075,25\n-}\n";
        file("mt942", "MT942_1.txt", mt942);
        // The same content renamed with camt52 and reference B8; its type is CAMT052 and both
        // references are expected among the details.
        file("mt942", "x_camt52.txt", mt942.replace("B9", "B8"));
        run(new ExampleMT942Handler());

        Map<String, BankFile> files = bankFiles();
        assertEquals("MT942", files.get("MT942_1.txt").getFileType());
        assertEquals("CAMT052", files.get("x_camt52.txt").getFileType());
        assertEquals(set("B8", "B9"), details().stream().map(DetailInfo::getBankDetailNo).collect(Collectors.toSet()));
        // Both files carry the credit 75,25, so index 0 holds it whichever file was taken first.
        assertEquals(new BigDecimal("75.25"), details().get(0).getCreditAmount());
        assertEquals(new BigDecimal("1075.25"), balances().get(0).getAvailableBalance());
        assertEquals(set("MT942_1.txt", "x_camt52.txt"), names(local("mt942_bak")));
        assertEquals(set(), names(sftpRoot.resolve("download")));
    }

    /**
     * idAndStatus alternates OrgnlEndToEndId and TxSts. With no arguments the report holds no
     * transaction entries.
     */
    private static String pain002(String... idAndStatus) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document xmlns="
                + "\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt><OrgnlPmtInfAndSts>");
        for (int i = 0; i < idAndStatus.length; i += 2) {
            sb.append("<TxInfAndSts><OrgnlEndToEndId>").append(idAndStatus[i]).append("</OrgnlEndToEndId><TxSts>")
                    .append(idAndStatus[i + 1]).append("</TxSts></TxInfAndSts>");
        }
        return sb.append("</OrgnlPmtInfAndSts></CstmrPmtStsRpt></Document>").toString();
    }

    @Test
    void ackRunSetsPaymentStatesAndDeletesHandledAndTempNames() throws Exception {
        for (String id : new String[]{"A", "R", "P"}) {
            payment(id, PaymentState.SUBMITED);
        }
        // ACSC is expected to give SUCCESS and RJCT to give FAIL, while PDNG leaves the payment
        // SUBMITED.
        file("xmlack", "ACK_1.xml", pain002(customID + "A", "ACSC", customID + "R", "RJCT", customID + "P", "PDNG"));
        // A file in the temp folder. Because only OTHER.xml is expected to remain on the server,
        // T_1.xml must be deleted there too.
        file("temp", "T_1.xml", "t");
        Files.write(sftpRoot.resolve("download/OTHER.xml"), new byte[1]);
        run(new ExampleAckHandler());

        assertEquals(PaymentState.SUCCESS, state("A"));
        assertEquals(PaymentState.FAIL, state("R"));
        assertEquals(PaymentState.SUBMITED, state("P"));
        assertEquals("ACK", bankFiles().get("ACK_1.xml").getFileType());
        assertEquals(set("ACK_1.xml"), names(local("xmlack_bak")));
        assertEquals(set("OTHER.xml"), names(sftpRoot.resolve("download")));
    }

    @Test
    void pgpFilesAreDecryptedArmoredAndBinaryAndAnUndecryptableOneStays() throws Exception {
        // One key ring serves both sides. Its public key encrypts and its secret key signs here,
        // and the handler is given the same secret key as custom_pgp_private_key with passphrase
        // pw.
        char[] pass = "pw".toCharArray();
        PGPSecretKeyRing ring = newKeyRing("customer", pass);
        storeCert("custom_pgp_private_key", armoredSecret(ring));
        bankParameters.put("is_need_pgp", "true");
        bankParameters.put("custom_pgp_private_key_ciper", "pw");
        PgpHelper pgp = PgpHelper.getInstance();
        String plainB = mt940().replace("B1", "B7").replace("B2", "B8");
        byte[][] armored = new byte[2][];
        String[] plain = {mt940(), plainB};
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pgp.encryptAndSign(out, new ByteArrayInputStream(plain[i].getBytes(StandardCharsets.UTF_8)),
                    pgp.readPublicKey(new ByteArrayInputStream(armoredPublic(ring).getBytes(StandardCharsets.UTF_8))),
                    pgp.findSecretKey(pgp.readSecretKey(new ByteArrayInputStream(armoredSecret(ring).getBytes(StandardCharsets.UTF_8))), pass));
            armored[i] = out.toByteArray();
        }
        // Strips the armour from the second message, so B is a binary PGP file while A stays
        // armoured.
        byte[] binary = Streams.readAll(new ArmoredInputStream(new ByteArrayInputStream(armored[1])));
        // The ages back-date A, B and C in that order. C is plain text that cannot be decrypted.
        file("mt940", "MT940_A.txt", armored[0], 3000);
        file("mt940", "MT940_B.txt", binary, 2000);
        file("mt940", "MT940_C.txt", "not pgp".getBytes(StandardCharsets.UTF_8), 1000);
        run(new ExampleMT940Handler());

        Map<String, BankFile> files = bankFiles();
        // Expected rows: A as received plus decryption_MT940_A.txt, the binary B stored armoured
        // as Armor_MT940_B.txt plus its decryption, and C under its own name.
        assertEquals(set("MT940_A.txt", "decryption_MT940_A.txt", "Armor_MT940_B.txt",
                "decryption_Armor_MT940_B.txt", "MT940_C.txt"), new TreeSet<>(files.keySet()));
        assertEquals(new String(armored[0], StandardCharsets.UTF_8), files.get("MT940_A.txt").getFileContent());
        assertTrue(files.get("Armor_MT940_B.txt").getFileContent().startsWith("-----BEGIN PGP MESSAGE-----"));
        assertEquals(mt940(), files.get("decryption_MT940_A.txt").getFileContent());
        assertEquals(plainB, files.get("decryption_Armor_MT940_B.txt").getFileContent());
        assertEquals(set("B1", "B2", "B7", "B8"), details().stream().map(DetailInfo::getBankDetailNo).collect(Collectors.toSet()));
        // C stays both in the local folder and on the server and is not backed up. A and B go to
        // mt940_bak under their original names.
        assertEquals(set("MT940_C.txt"), names(local("mt940")));
        assertEquals(set("MT940_A.txt", "MT940_B.txt"), names(local("mt940_bak")));
        assertEquals(set("MT940_C.txt"), names(sftpRoot.resolve("download")));
    }

    @Test
    void nothingIsRemovedFromServerWhenBankVersionSaysSo() throws Exception {
        // With the bank version registered with false, no file is expected to be removed from the
        // server, whichever client is used.
        BankBundleManager.getInstance().register(new BankVersion(bankVersionID, false));
        // Runs once per client. Each round deletes its own two server files at the end, so the
        // next round's exact set check sees only its own files.
        for (String sshd : new String[]{"false", "true"}) {
            bankParameters.put("sftp_is_use_sshd", sshd);
            // An empty acknowledgement updates no payment, yet it is still expected in xmlack_bak.
            file("xmlack", "ACK_" + sshd + ".xml", pain002());
            file("temp", "T_" + sshd + ".xml", "t");
            run(new ExampleAckHandler());
            assertTrue(names(local("xmlack_bak")).contains("ACK_" + sshd + ".xml"));
            assertEquals(set("ACK_" + sshd + ".xml", "T_" + sshd + ".xml"), names(sftpRoot.resolve("download")));
            Files.delete(sftpRoot.resolve("download/ACK_" + sshd + ".xml"));
            Files.delete(sftpRoot.resolve("download/T_" + sshd + ".xml"));
        }
    }
}
