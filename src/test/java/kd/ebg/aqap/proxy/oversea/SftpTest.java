/*
 * Drives the two SFTP clients, OverseaSFTPUtils and SSHDSftpUtil, against the local server through
 * uploads, downloads, deletes, host-key checks and failed logins. Pooling is switched on per test
 * by a system property that is cleared after each test. server.getSessionCount counts logins, so
 * the tests tell pooled reuse from a fresh connection by that number.
 */
package kd.ebg.aqap.proxy.oversea;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ebg.aqap.common.framework.properties.SystemPropertyConfig;
import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.aqap.proxy.oversea.utils.SSHDSftpUtil;
import kd.ebg.egf.common.context.EBContext;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sftpserver.BankSftpServer;

class SftpTest extends OverseaTestSupport {

    /**
     * Clears the pool switch so a test that turned it on does not carry it into the next.
     * pooledKeyLogin also calls this halfway through.
     */
    @AfterEach
    void poolOff() {
        System.clearProperty(SystemPropertyConfig.SFTP_POOL_ENABLED);
    }

    @Test
    void downloadAllFiles() throws Exception {
        Path d = sftpRoot.resolve("download");
        // The server folder gets MT940_1.txt and IGN_2.txt at top level, and MT940_3.txt one
        // folder down in sub.
        put(d, "MT940_1.txt", "IGN_2.txt");
        put(d.resolve("sub"), "MT940_3.txt");
        newContext();
        Path dl = tmp.resolve("dl");
        // IGN_2.txt is left out because of the "IGN" argument. MT940_3.txt in sub is not fetched,
        // so the download does not go into subfolders. The test never creates dl, so the client
        // makes it.
        OverseaSFTPUtils.getInstance().downloadAllFiles(dl.toString(), "IGN");
        assertEquals("[MT940_1.txt]", ls(dl));
        assertEquals("MT940_1.txt", new String(Files.readAllBytes(dl.resolve("MT940_1.txt"))));
        Path dl2 = Files.createDirectories(tmp.resolve("dl2"));
        // SSHD's download takes no exclusion, so IGN_2.txt comes down too; sub is still not
        // entered.
        SSHDSftpUtil.getInstance().downloadAllFiles(dl2.toString());
        assertEquals("[IGN_2.txt, MT940_1.txt]", ls(dl2));
    }

    /** Key login with the pools on, then direct; the key file already written is kept. */
    @Test
    void pooledKeyLogin() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // OpenSSH-format private key with comment "k" and no passphrase.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "k", (OpenSSHKeyEncryptionContext) null, key);
        server.close();
        // The new server has no password and accepts this public key, so the login has to use the
        // stored key.
        server = new BankSftpServer(sftpRoot, "bank", null, pair.getPublic());
        bankParameters.put("exchangePort", String.valueOf(server.getPort()));
        bankParameters.remove("ftp_password");
        // The key is named id_rsa, and its content is stored as the ftp_cert_path certificate; the
        // checks at the end find it written under work/cert/<customID>/id_rsa.
        bankParameters.put("ftp_cert_path", "id_rsa");
        storeCert("ftp_cert_path", key.toString("UTF-8"));
        newContext().getRunningParams().put("is_need_delete_file", "true");
        put(sftpRoot.resolve("download"), "D1", "D2");
        // up is U2, the last file put writes; U1 is uploaded by name below.
        Path up = put(tmp, "U1", "U2");
        Path dl = tmp.resolve("dl");
        Path dl2 = Files.createDirectories(tmp.resolve("dl2"));
        OverseaSFTPUtils jsch = OverseaSFTPUtils.getInstance();
        SSHDSftpUtil sshd = SSHDSftpUtil.getInstance();

        System.setProperty(SystemPropertyConfig.SFTP_POOL_ENABLED, "true");
        assertTrue(jsch.upload(tmp.resolve("U1").toString()));
        // A null exclusion fetches both D1 and D2, and then only D1 is deleted.
        jsch.downloadAllFiles(dl.toString(), null);
        jsch.deleteSftpFiles(Collections.singletonList("D1"));
        assertTrue(sshd.upload(up.toString()));
        // D1 is already gone from the server, so SSHD fetches only D2 before deleting it.
        sshd.downloadAllFiles(dl2.toString());
        sshd.deleteFiles(Collections.singletonList("D2"));
        // Two sessions for six operations: each client kept one pooled connection for its upload,
        // download and delete.
        assertEquals(2, server.getSessionCount());
        assertEquals("[U1, U2]", ls(sftpRoot.resolve("upload")));
        assertEquals("[D1, D2]", ls(dl));
        assertEquals("[D2]", ls(dl2));
        assertEquals("[]", ls(sftpRoot.resolve("download")));

        // The stored certificate becomes unusable, yet the uploads below must still log in and
        // id_rsa must keep the real key.
        storeCert("ftp_cert_path", "not a key");
        poolOff();
        assertTrue(jsch.upload(up.toString()));
        assertTrue(sshd.upload(up.toString()));
        // With pooling off each upload logs in on its own: 2 earlier plus 2 now.
        assertEquals(4, server.getSessionCount());
        Path keyFile = tmp.resolve("work/cert/" + customID + "/id_rsa");
        assertEquals(key.toString("UTF-8"), new String(Files.readAllBytes(keyFile), "UTF-8"));
    }

    /**
     * Custom paths replace ftp_download_path; a missing folder is skipped; date template; name
     * pattern. Without is_need_delete_file nothing is deleted.
     */
    @Test
    void downloadPathRules() throws Exception {
        // yyyyMMdd, the same form the ${d'yyyyMMdd'} template in custom path 1 expands to.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // ACK_0.xml sits in the default folder, and it does not come down because the custom paths
        // are set.
        put(sftpRoot.resolve("download"), "ACK_0.xml");
        put(sftpRoot.resolve("a"), "MT940_1.txt", "MT942_2.txt", "ACK_3.xml", "CAMT053_4.xml");
        put(sftpRoot.resolve("b/" + today), "MT940_5.txt");
        bankParameters.put("custom_sftp_download_path2", "/a");
        bankParameters.put("custom_sftp_download_path3", "/missing");
        // Paths are numbered 2, 3 and 1 out of order; /missing does not exist on the server.
        bankParameters.put("custom_sftp_download_path1", "/b/${d'yyyyMMdd'}");
        EBContext context = newContext();
        // MT940_1 and MT940_5 pass this lower-case pattern. ACK_3.xml comes through even though it
        // does not match, while MT942_2 and CAMT053_4 are left out.
        context.getRunningParams().put("detail_file_match_pattern", "mt940.*");
        Path dl = tmp.resolve("dl");
        // An empty exclusion leaves nothing out.
        OverseaSFTPUtils.getInstance().downloadAllFiles(dl.toString(), "");
        assertEquals("[ACK_3.xml, MT940_1.txt, MT940_5.txt]", ls(dl));
        OverseaSFTPUtils.getInstance().deleteSftpFiles(Collections.singletonList("ACK_0.xml"));
        SSHDSftpUtil.getInstance().deleteFiles(Collections.singletonList("ACK_0.xml"));
        assertEquals("[ACK_0.xml]", ls(sftpRoot.resolve("download")));
        // Deletion takes the files from the folders they were downloaded from.
        context.getRunningParams().put("is_need_delete_file", "true");
        // ACK_0.xml is not in this list, so it stays in /download while the three named files go.
        OverseaSFTPUtils.getInstance().deleteSftpFiles(Arrays.asList("ACK_3.xml", "MT940_1.txt", "MT940_5.txt"));
        assertEquals("[CAMT053_4.xml, MT942_2.txt]", ls(sftpRoot.resolve("a")));
        assertEquals("[]", ls(sftpRoot.resolve("b/" + today)));
        assertEquals("[ACK_0.xml]", ls(sftpRoot.resolve("download")));
    }

    /** A connection whose operation failed is dropped from the pool, not lent again. */
    @Test
    void poolDropsFailedConnection() throws Exception {
        System.setProperty(SystemPropertyConfig.SFTP_POOL_ENABLED, "true");
        newContext();
        String up = put(tmp, "U1").toString();
        String missing = tmp.resolve("none").toString();
        // A local file that does not exist makes each upload return false.
        assertFalse(OverseaSFTPUtils.getInstance().upload(missing));
        assertTrue(OverseaSFTPUtils.getInstance().upload(up));
        assertFalse(SSHDSftpUtil.getInstance().upload(missing));
        assertTrue(SSHDSftpUtil.getInstance().upload(up));
        // Four sessions: each client logged in once for the failed upload and again for the next
        // one.
        assertEquals(4, server.getSessionCount());
    }

    /**
     * Each client records the bank's host key in known_hosts on first contact, connects with it
     * again, and refuses the bank once the recorded key is another one.
     */
    @Test
    void hostKeyRecordedThenChecked() throws Exception {
        newContext();
        String up = put(tmp, "U1").toString();
        // The recorded host keys live next to the key file, in the customer's cert folder.
        Path knownHosts = tmp.resolve("work/cert/" + customID + "/known_hosts");
        assertTrue(OverseaSFTPUtils.getInstance().upload(up));
        String recorded = new String(Files.readAllBytes(knownHosts));
        // Entries take the form "[host]:port key".
        assertTrue(recorded.startsWith("[127.0.0.1]:" + server.getPort() + " "), recorded);
        assertTrue(SSHDSftpUtil.getInstance().upload(up));
        // SSHD's first contact leaves the file unchanged, because it reads the entry that
        // OverseaSFTPUtils wrote.
        assertEquals(recorded, new String(Files.readAllBytes(knownHosts)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(521);
        String other = PublicKeyEntry.toString(generator.generateKeyPair().getPublic());
        // Replaces the entry with a different EC key for the same host and port.
        Files.write(knownHosts, ("[127.0.0.1]:" + server.getPort() + " " + other + "\n").getBytes());
        assertFalse(SSHDSftpUtil.getInstance().upload(up));
        // The pooled path checks the recorded key too: both clients still refuse.
        System.setProperty(SystemPropertyConfig.SFTP_POOL_ENABLED, "true");
        assertFalse(OverseaSFTPUtils.getInstance().upload(up));
        assertFalse(SSHDSftpUtil.getInstance().upload(up));
    }

    /** A direct SSHD login that fails leaves no session open on the server. */
    @Test
    void failedDirectLoginClosesSession() throws Exception {
        bankParameters.put("ftp_password", "wrong");
        newContext();
        assertFalse(SSHDSftpUtil.getInstance().upload(put(tmp, "U1").toString()));
        // The server may close the session after the client has returned, so the test polls for up
        // to 50 × 100 ms (5 seconds).
        for (int i = 0; i < 50 && server.getOpenSessionCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, server.getOpenSessionCount());
    }

    /** Writes each file with its name as content; returns the last. */
    private static Path put(Path dir, String... names) throws IOException {
        // If no names are given the result is null; the folder is created on each write.
        Path file = null;
        for (String name : names) {
            file = Files.write(Files.createDirectories(dir).resolve(name), name.getBytes());
        }
        return file;
    }

    private static String ls(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Names are sorted so the result is stable, in List form, e.g. "[U1, U2]", or "[]" for
            // an empty folder.
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList()).toString();
        }
    }
}
