/*
 * Stand-in for the bank's SFTP server: Apache MINA SSHD's SFTP server on 127.0.0.1 and a free port,
 * rooted at a folder, with password and/or public-key login for one user. Tests and the example
 * start it in-process.
 */
package sftpserver;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

public class BankSftpServer implements Closeable {

    private final SshServer server = SshServer.setUpDefaultServer();

    private final AtomicInteger sessions = new AtomicInteger();

    /**
     * A null password turns password login off; a null key turns public-key login off.
     */
    public BankSftpServer(Path root, String user, String password, PublicKey authorizedKey) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        // Like a real server it keeps its host key from one start to the next, so a client that
        // recorded the key still knows the server.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "bank-sftp-host-key")));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        if (password != null) {
            server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        }
        if (authorizedKey != null) {
            server.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && KeyUtils.compareKeys(authorizedKey, key));
        }
        server.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                sessions.incrementAndGet();
            }
        });
        server.start();
    }

    /**
     * How many sessions clients have opened since the start.
     */
    public int getSessionCount() {
        return sessions.get();
    }

    /**
     * How many sessions are open now.
     */
    public int getOpenSessionCount() {
        return server.getActiveSessions().size();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
