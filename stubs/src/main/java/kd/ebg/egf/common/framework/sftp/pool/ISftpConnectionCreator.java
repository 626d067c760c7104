/*
 * Stand-in for the gateway platform (host): opens the SFTP connections that the pools lend out.
 */
package kd.ebg.egf.common.framework.sftp.pool;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import java.io.IOException;

public interface ISftpConnectionCreator {

    ChannelSftp createJSchChannel(SftpPoolKey key) throws JSchException;

    SSHDSftpConnection createSSHDConnection(SftpPoolKey key) throws IOException;
}
