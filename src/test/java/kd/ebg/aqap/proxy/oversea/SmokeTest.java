package kd.ebg.aqap.proxy.oversea;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;
import kd.ebg.aqap.proxy.oversea.utils.SSHDSftpUtil;

import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.junit.jupiter.api.Test;

class SmokeTest extends OverseaTestSupport {
    @Test
    void smoke() throws Exception {
        Files.write(sftpRoot.resolve("download/MT940_1.txt"), "hello".getBytes());
        newContext();
        OverseaSFTPUtils.getInstance().downloadAllFiles(tmp.resolve("dl").toString(), "IGN");
        assertEquals("hello", new String(Files.readAllBytes(tmp.resolve("dl/MT940_1.txt"))));
        Files.createDirectories(tmp.resolve("dl2"));
        SSHDSftpUtil.getInstance().downloadAllFiles(tmp.resolve("dl2").toString());
        assertTrue(Files.exists(tmp.resolve("dl2/MT940_1.txt")));
        char[] pass = "pw".toCharArray();
        PGPSecretKeyRing ring = newKeyRing("a", pass);
        PgpHelper pgp = PgpHelper.getInstance();
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        pgp.encryptAndSign(enc, new ByteArrayInputStream("secret text".getBytes()),
                pgp.readPublicKey(new ByteArrayInputStream(armoredPublic(ring).getBytes())),
                pgp.findSecretKey(pgp.readSecretKey(new ByteArrayInputStream(armoredSecret(ring).getBytes())), pass));
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        pgp.decryptStream(new ByteArrayInputStream(enc.toByteArray()), dec, new ByteArrayInputStream(armoredSecret(ring).getBytes()), pass);
        assertEquals("secret text", dec.toString());
    }
}
