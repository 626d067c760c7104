/*
 * Stand-in for the gateway platform (host): the pool of JSch SFTP channels.
 */
package kd.ebg.egf.common.framework.sftp.pool;

import com.jcraft.jsch.ChannelSftp;

public class JSchSftpConnectionPool {

    private static SftpConnectionPool<ChannelSftp> pool;

    public static synchronized void init(ISftpConnectionCreator creator) {
        if (pool == null) {
            pool = new SftpConnectionPool<>(creator::createJSchChannel, channel -> {
                channel.disconnect();
                channel.getSession().disconnect();
            }, ChannelSftp::isConnected);
        }
    }

    public static ChannelSftp borrowSftp(SftpPoolKey key) throws Exception {
        return pool.borrow(key);
    }

    public static void returnSftp(ChannelSftp sftp) {
        pool.giveBack(sftp);
    }

    public static void invalidateSftp(ChannelSftp sftp) {
        pool.invalidate(sftp);
    }
}
