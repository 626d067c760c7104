/*
 * Stand-in for the gateway platform (host): an Apache MINA SSHD client, its session and its SFTP client.
 */
package kd.ebg.egf.common.framework.sftp.pool;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;

@AllArgsConstructor
public class SSHDSftpConnection {
    private final SshClient client;
    private final ClientSession session;
    @Getter
    private final SftpClient sftpClient;

    public boolean isOpen() {
        return sftpClient.isOpen() && session.isOpen();
    }

    public void close() {
        try {
            sftpClient.close();
            session.close();
        } catch (IOException ignored) {
            // closing anyway
        } finally {
            client.stop();
        }
    }
}
