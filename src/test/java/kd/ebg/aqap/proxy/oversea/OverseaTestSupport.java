/*
 * Base class for the oversea tests. It builds the per-login state in the host registries and
 * starts the SFTP server before each test, then closes the server and drops the context after it.
 * A test edits bankParameters or the server first, then calls newContext to set the thread's
 * EBContext, and only then calls a pay class or an SFTP client. local, storeCert and the PGP
 * helpers let tests find local files, store certificates by parameter name, and make key rings in
 * the form the gateway reads.
 */
package kd.ebg.aqap.proxy.oversea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import sftpserver.BankSftpServer;

/**
 * Lays out what the gateway holds for one bank login: a bank SFTP server on 127.0.0.1 rooted at
 * sftp/ (folders upload and download), the login's bank parameters, its bank version (which deletes
 * handled files on the server), one known account, and user.dir for the local bank-file folders.
 * Each test gets its own IDs, since the host stand-ins keep their data for the whole JVM.
 */
public abstract class OverseaTestSupport {

    /**
     * The one account saved for the customer; it is put on every context and used as the payer
     * account of every test payment.
     */
    protected static final String ACC_NO = "DE89370400440532013000";

    /**
     * Counts across all tests in the JVM, so the third test to run gets C3, L3 and V3 and never
     * reuses another test's IDs.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @TempDir
    protected Path tmp;

    /**
     * The folder the server serves: the server path /upload is sftpRoot/upload, which is where
     * tests read uploaded files.
     */
    protected Path sftpRoot;

    /**
     * Tests that need key login replace this server. They must close the old one first, because
     * tearDownBank closes only the current one.
     */
    protected BankSftpServer server;

    protected String customID;

    protected String bankLoginID;

    protected String bankVersionID;

    /**
     * Saved in setUpBank. Tests still change it afterwards (port, password, cert path,
     * sftp_is_use_sshd), and they expect the gateway to see those changes.
     */
    protected Map<String, String> bankParameters = new HashMap<>();

    @BeforeEach
    void setUpBank() throws IOException {
        int n = SEQ.incrementAndGet();
        customID = "C" + n;
        bankLoginID = "L" + n;
        bankVersionID = "V" + n;
        // Moves the gateway's working folders into the temp folder. local() and the
        // cert/<customID> paths in SftpTest are built on this work folder.
        System.setProperty("user.dir", tmp.resolve("work").toString());
        sftpRoot = tmp.resolve("sftp");
        // Both folders exist before the server starts; they match ftp_upload_path and
        // ftp_download_path below.
        Files.createDirectories(sftpRoot.resolve("upload"));
        Files.createDirectories(sftpRoot.resolve("download"));
        // Password login as bank/secret; the fourth argument takes a public key for key login,
        // which SftpTest uses.
        server = new BankSftpServer(sftpRoot, "bank", "secret", null);
        bankParameters.put("ip", "127.0.0.1");
        // The port is read from the running server rather than fixed.
        bankParameters.put("exchangePort", String.valueOf(server.getPort()));
        bankParameters.put("ftp_user_name", "bank");
        bankParameters.put("ftp_password", "secret");
        bankParameters.put("ftp_upload_path", "/upload");
        bankParameters.put("ftp_download_path", "/download");
        ParameterImpl.save(bankLoginID, bankParameters);
        BankBundleManager.getInstance().register(new BankVersion(bankVersionID, true));
        BankAcntService.getInstance().save(new BankAcnt(ACC_NO, customID));
    }

    @AfterEach
    void tearDownBank() throws IOException {
        // Closed before the context is dropped, so any connections still open end with the test.
        server.close();
        EBContext.destroy();
    }

    /**
     * The context the gateway sets before it calls a pay class or a download, or hands a handler
     * through initContext.
     */
    protected EBContext newContext() {
        // Holds the same IDs and account that setUpBank registered, so lookups by login, version
        // or customer find this test's data.
        EBContext context = EBContext.builder()
                .customID(customID)
                .bankLoginID(bankLoginID)
                .bankVersionID(bankVersionID)
                .runningParams(new HashMap<>())
                .bankAcnt(new BankAcnt(ACC_NO, customID))
                .build();
        // The context is set on the thread before initParameter runs, so initParameter works on
        // this context.
        EBContext.setContext(context);
        EBContext.initParameter();
        return context;
    }

    /**
     * The gateway's local folder for this customer and version. For example, C3, V3 and "ignore"
     * give work/oversea/C3/V3/ignore under tmp.
     */
    protected Path local(String folder) {
        return tmp.resolve("work").resolve("oversea").resolve(customID).resolve(bankVersionID).resolve(folder);
    }

    /**
     * Stores the content Base64-encoded under the ID bankConfigID + bankLoginID, e.g.
     * "ftp_cert_path" and L3 give "ftp_cert_pathL3". bankConfigID is the name of the parameter
     * that the certificate belongs to.
     */
    protected void storeCert(String bankConfigID, String content) {
        SpringContextUtil.getBean(UserCertRepository.class).save(new CertInfo(bankConfigID + bankLoginID, bankConfigID,
                bankLoginID, customID, Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * An RSA key ring as gpg makes it: a primary key flagged to certify and sign and a subkey
     * flagged to encrypt, locked by the passphrase.
     */
    protected static PGPSecretKeyRing newKeyRing(String identity, char[] passphrase) throws Exception {
        // The same SHA-1 calculator serves the ring generator and the passphrase encryptor of the
        // secret keys.
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // A positive-certification self-signature binds the identity to the primary key and is
        // made with SHA-256.
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                newKeyPair(), identity, sha1, keyFlags(KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA), null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(passphrase));
        // The subkey is added to the same ring, so the generated ring holds the primary key first
        // and the encryption subkey second, as OverseaPayTest expects.
        generator.addSubKey(newKeyPair(), keyFlags(KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE), null);
        return generator.generateSecretKeyRing();
    }

    private static BcPGPKeyPair newKeyPair() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537, 2048-bit modulus, and 12 rounds of prime certainty.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        return new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
    }

    private static PGPSignatureSubpacketVector keyFlags(int flags) {
        PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
        // The key-flags subpacket is marked not critical.
        subpackets.setKeyFlags(false, flags);
        return subpackets.generate();
    }

    /**
     * ASCII-armored secret ring as text, ready for storeCert, which Base64-encodes it.
     */
    protected static String armoredSecret(PGPSecretKeyRing ring) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            ring.encode(armored);
        }
        return out.toString("UTF-8");
    }

    protected static String armoredPublic(PGPSecretKeyRing ring) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            // toCertificate leaves only the public keys, which is the form stored for the bank's
            // public key.
            ring.toCertificate().encode(armored);
        }
        return out.toString("UTF-8");
    }
}
