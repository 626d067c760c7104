/*
 * Stand-in for the gateway platform (host): the pool of Apache MINA SSHD SFTP connections.
 */
package kd.ebg.egf.common.framework.sftp.pool;

public class SSHDSftpConnectionPool {

    private static SftpConnectionPool<SSHDSftpConnection> pool;

    public static synchronized void init(ISftpConnectionCreator creator) {
        if (pool == null) {
            pool = new SftpConnectionPool<>(creator::createSSHDConnection, SSHDSftpConnection::close,
                    SSHDSftpConnection::isOpen);
        }
    }

    public static SSHDSftpConnection borrowConnection(SftpPoolKey key) throws Exception {
        return pool.borrow(key);
    }

    public static void returnConnection(SSHDSftpConnection connection) {
        pool.giveBack(connection);
    }

    public static void invalidateConnection(SSHDSftpConnection connection) {
        pool.invalidate(connection);
    }
}
