/*
 * Drives ExamplePayImpl.doBiz against the SFTP server and host registries from OverseaTestSupport.
 * Each test checks the payments' states and bank messages, and compares the uploaded file,
 * decrypted where needed, with the output of pack. Anonymous subclasses override getCtlFileName,
 * needZipBeforePgp or pack to reach the control-file, zip and pack-failure paths. decrypt reverses
 * the PGP layers with the bank's secret key and checks the customer's signature.
 */
package kd.ebg.aqap.proxy.oversea.bank;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.BankFile;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BankFileRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.example.ExamplePayImpl;
import kd.ebg.aqap.proxy.oversea.OverseaTestSupport;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.io.Streams;
import org.junit.jupiter.api.Test;

class OverseaPayTest extends OverseaTestSupport {

    /**
     * The bank message set on each payment once the upload succeeds.
     */
    private static final String OK = "文件上传至SFTP成功。";

    @Test
    void uploadsPlainFileStoresItAndSubmitsPayments() throws Exception {
        newContext();
        ExamplePayImpl pay = new ExamplePayImpl();
        BankPayRequest req = request("P1", "P2");
        // pack is run on its own to get the text that doBiz is expected to upload and store.
        String text = pay.pack(req);
        assertNotNull(pay.doBiz(req));
        assertStates(req, PaymentState.SUBMITED, OK);
        // The file is named after the first payment's ID: P1 and P2 give PAY_P1.csv.
        assertEquals(text, read(upload("PAY_P1.csv")));
        // Records are filtered by customer because the repository keeps other tests' records.
        List<BankFile> files = SpringContextUtil.getBean(BankFileRepository.class).findAll().stream()
                .filter(f -> customID.equals(f.getCustomID())).collect(Collectors.toList());
        // A batch of two payments gives one file record.
        assertEquals(1, files.size());
        BankFile file = files.get(0);
        assertEquals("PAY", file.getFileType());
        assertEquals(text, file.getFileContent());
        assertEquals("PAY_P1.csv", file.getFileName());
        assertEquals(ACC_NO, file.getAccNo());

        // The SSHD client, with a control file.
        bankParameters.put("sftp_is_use_sshd", "true");
        BankPayRequest req2 = request("P3");
        new ExamplePayImpl() {
            @Override
            protected String getCtlFileName(BankPayRequest r, String payFileName) {
                return payFileName + ".ctl";
            }
        }.doBiz(req2);
        assertStates(req2, PaymentState.SUBMITED, OK);
        assertEquals(pay.pack(req2), read(upload("PAY_P3.csv")));
        assertEquals(0, Files.size(upload("PAY_P3.csv.ctl")));
    }

    @Test
    void encryptsForTheBankAndSignsAsTheCustomer() throws Exception {
        char[] bankPass = "bank-pw".toCharArray();
        PGPSecretKeyRing bank = newKeyRing("bank", bankPass);
        PGPSecretKeyRing custom = newKeyRing("custom", "cust-pw".toCharArray());
        // The bank's public key and the customer's secret key are stored as certificates under
        // their parameter names; the passphrase and is_need_pgp follow.
        storeCert("bank_pgp_public_key", armoredPublic(bank));
        storeCert("custom_pgp_private_key", armoredSecret(custom));
        bankParameters.put("custom_pgp_private_key_ciper", "cust-pw");
        bankParameters.put("is_need_pgp", "true");
        newContext();
        ExamplePayImpl pay = new ExamplePayImpl();
        BankPayRequest req = request("G1", "G2");
        String text = pay.pack(req);
        pay.doBiz(req);
        assertStates(req, PaymentState.SUBMITED, OK);
        assertEquals(text, new String(decrypt("PAY_G1.csv.pgp", bank, bankPass, custom), UTF_8));
        // Only the encrypted file reaches the server, not the plain one.
        assertArrayEquals(new String[] {"PAY_G1.csv.pgp"}, upload("").toFile().list());
        // The local ignore folder is emptied, and ignore_bak keeps the plain text under "origin_"
        // plus the .pgp name.
        assertEquals(0, local("ignore").toFile().list().length);
        assertEquals(text, read(local("ignore_bak").resolve("origin_PAY_G1.csv.pgp")));

        BankPayRequest zipReq = request("Z1");
        new ExamplePayImpl() {
            @Override
            protected boolean needZipBeforePgp() {
                return true;
            }
        }.doBiz(zipReq);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                decrypt("PAY_Z1.csv.pgp", bank, bankPass, custom)))) {
            assertEquals("PAY_Z1.csv", zip.getNextEntry().getName());
            assertEquals(pay.pack(zipReq), new String(Streams.readAll(zip), UTF_8));
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    void failedUploadLeavesPaymentsUnknown() throws Exception {
        // Closing the server before the payment makes the upload fail.
        server.close();
        bankParameters.put("sftp_is_use_sshd", "true");
        newContext();
        BankPayRequest req = request("U1", "U2");
        // doBiz still returns a response, and the payments are left UNKNOWN rather than failed.
        assertNotNull(new ExamplePayImpl().doBiz(req));
        assertStates(req, PaymentState.UNKNOWN, "文件上传至SFTP失败，请确认付款结果。");
    }

    @Test
    void packFailureThrowsPayFail() {
        newContext();
        IllegalStateException cause = new IllegalStateException("bad field");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ExamplePayImpl() {
            @Override
            public String pack(BankPayRequest request) {
                throw cause;
            }
        }.doBiz(request("F1")));
        // doBiz wraps the pack failure in a RuntimeException with a fixed message and keeps the
        // original as its cause.
        assertEquals("打包银行付款请求报文出现异常。", e.getMessage());
        assertSame(cause, e.getCause());
        // Nothing reaches the server when pack fails.
        assertEquals(0, upload("").toFile().list().length);
    }

    /**
     * Each payment is 12.50 EUR from ACC_NO to the same payee; only the sequence IDs differ.
     */
    private static BankPayRequest request(String... seqIDs) {
        List<PaymentInfo> infos = new ArrayList<>();
        for (String seqID : seqIDs) {
            PaymentInfo info = new PaymentInfo();
            info.setBankDetailSeqID(seqID);
            info.setAccNo(ACC_NO);
            info.setIncomeAccNo("GB29NWBK60161331926819");
            info.setIncomeAccName("Bob Ltd");
            info.setAmount(new BigDecimal("12.50"));
            info.setCurrency("EUR");
            infos.add(info);
        }
        return new BankPayRequest(infos);
    }

    private static void assertStates(BankPayRequest req, PaymentState state, String bankMessage) {
        // Every payment in the request must carry the same state and bank message.
        for (PaymentInfo info : req.getPaymentInfos()) {
            assertEquals(state, info.getState());
            assertEquals(bankMessage, info.getBankMessage());
        }
    }

    private Path upload(String name) {
        return sftpRoot.resolve("upload").resolve(name);
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), UTF_8);
    }

    /**
     * Decrypts an uploaded file with the bank's secret key and checks its one-pass signature with
     * the customer's public key.
     */
    private byte[] decrypt(String name, PGPSecretKeyRing bank, char[] bankPass, PGPSecretKeyRing custom)
            throws Exception {
        // getDecoderStream reads the file whether it is armored or binary.
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(Files.newInputStream(upload(name))));
        PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) factory.nextObject()).get(0);
        // Encrypted to the bank's encryption subkey, as gpg does, not to its sign-only primary key.
        Iterator<PGPPublicKey> bankKeys = bank.getPublicKeys();
        // Skips the primary key, which is first in the ring, so the next key is the encryption
        // subkey.
        bankKeys.next();
        assertEquals(bankKeys.next().getKeyID(), data.getKeyID());
        // The subkey's private part is unlocked with the bank passphrase and decrypts the session
        // data.
        factory = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(
                bank.getSecretKey(data.getKeyID()).extractPrivateKey(
                        new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(bankPass)))));
        Object object = factory.nextObject();
        // Compression is optional, so a compressed layer is opened only when present.
        if (object instanceof PGPCompressedData) {
            factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
            object = factory.nextObject();
        }
        PGPOnePassSignature signature = ((PGPOnePassSignatureList) object).get(0);
        // Signed with the customer's primary key.
        signature.init(new BcPGPContentVerifierBuilderProvider(), custom.getPublicKey());
        PGPLiteralData literal = (PGPLiteralData) factory.nextObject();
        // The literal data carries a real file name, not the console marker.
        assertNotEquals(PGPLiteralData.CONSOLE, literal.getFileName());
        byte[] plain = Streams.readAll(literal.getInputStream());
        // The plain bytes feed the one-pass signature, which is then checked against the trailing
        // signature packet.
        signature.update(plain);
        assertTrue(signature.verify(((PGPSignatureList) factory.nextObject()).get(0)));
        // The integrity check runs only after all the data has been read.
        assertTrue(data.verify());
        return plain;
    }
}
