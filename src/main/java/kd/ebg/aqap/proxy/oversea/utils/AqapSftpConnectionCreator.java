/*
 * Opens SFTP connections for a connection pool, using either JSch (createJSchChannel) or Apache
 * MINA SSHD (createSSHDConnection), from the host, port, credentials and key settings carried in
 * an SftpPoolKey. When a key file name is set, both paths call getFtpCert to load the encrypted
 * key from the user certificate repository and decrypt it. getCipherInfo decodes the key's Base64
 * payload on the way. The plain key text is written once under <user.dir>/cert/<customID>
 * (getCertStorePath) and the client then loads it from that file. An existing file is reused as is
 * and is never compared with the repository content.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.framework.sftp.pool.ISftpConnectionCreator;
import kd.ebg.egf.common.framework.sftp.pool.SSHDSftpConnection;
import kd.ebg.egf.common.framework.sftp.pool.SftpPoolKey;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * <p>
 * 功能描述：AQAP专用SFTP连接创建器，支持JSch和SSHD两种创建方式
 * 核心功能：
 * 1. 创建JSch SFTP连接
 * 2. 创建SSHD SFTP连接（Apache MINA SSHD）
 * 3. 处理SSH证书配置和密钥认证
 * 4. 从用户证书仓库读取并解密证书，本地不存在时保存到工作目录下的cert/{customID}目录
 * 5. 为JSch追加ssh-rsa服务器密钥算法和公钥认证算法
 * <p>
 * 主要流程：
 * - JSch方式：
 *   1. 创建JSch实例
 *   2. 处理SSH证书（读取并本地存储）
 *   3. 创建SSH会话
 *   4. 配置安全参数（主机密钥检查、算法等）
 *   5. 创建SFTP通道
 * - SSHD方式：
 *   1. 创建SshClient实例并启动
 *   2. 建立SSH连接
 *   3. 配置认证（密码或密钥）
 *   4. 创建SFTP客户端
 *   5. 返回封装好的连接对象
 */
public class AqapSftpConnectionCreator implements ISftpConnectionCreator {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(AqapSftpConnectionCreator.class);

    /**
     * 创建JSch SFTP连接
     * 完整的SSH连接建立流程，包括证书处理和安全配置
     * 
     * @param key SFTP连接池键，包含连接所需的所有参数
     * @return 建立好的SFTP通道
     * @throws JSchException 当连接建立失败时抛出
     */
    public ChannelSftp createJSchChannel(SftpPoolKey key) throws JSchException {
        // A new JSch instance is built per call, so identities added below belong to this
        // connection only.
        JSch jsch = new JSch();
        logger.info("准备建立SFTP连接。");
        // 处理SSH证书（如果需要）
        if (!StringUtils.isEmpty(key.getCertFileName())) {
            // 从证书仓库获取证书内容
            String ftpCert = getFtpCert(key.getBankLoginID(), key.getCustomID());
            // If the repository holds no key, no identity is added and login depends on the
            // password alone.
            if (StringUtils.isNotEmpty(ftpCert)) {
                // 获取本地存储路径
                String certStorePath = getCertStorePath(key.getCustomID());
                File cert = FileCommonUtils.getFileByPath(certStorePath, key.getCertFileName());
                // The path is built by string concatenation to match the File looked up above,
                // because addIdentity takes a path string, not a File.
                String ftpCertPath = certStorePath + File.separator + key.getCertFileName();
                // 如果本地不存在证书，则保存到本地
                if (!cert.exists()) {
                    // The key is written only when the file is missing, so later connections for
                    // the same customID read the file left by the first one.
                    logger.info("证书不存在，开始保存到对应目录:" + ftpCertPath);
                    // 写入证书内容
                    FileContentWriterUtil.writeUTF8FileContent(ftpCertPath, ftpCert);
                    File fileByPath = FileCommonUtils.getFileByPath(ftpCertPath);
                    if (fileByPath.exists()) {
                        logger.info("证书保存成功");
                    }
                }
                // 将证书添加到JSch身份认证
                if (StringUtils.isEmpty(key.getCertPassword())) {
                    // 无密码证书
                    jsch.addIdentity(ftpCertPath);
                } else {
                    // 带密码证书
                    jsch.addIdentity(ftpCertPath, key.getCertPassword());
                }
            }
        }
        // 创建SSH会话
        Session session = jsch.getSession(key.getUsername(), key.getHost(), key.getPort());
        // These options are applied to this session only through setConfig, not to the JSch
        // defaults.
        Properties config = new Properties();
        // 配置主机密钥检查策略
        config.setProperty("StrictHostKeyChecking", getStrictHostKeyChecking(jsch, key.getCustomID(), key.getHost(), key.getPort()));
        // 添加对ssh-rsa算法的支持
        config.setProperty("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa");
        // Both values read the session's current lists before overriding them, so ssh-rsa is
        // appended last and has the lowest preference. This needs the session to exist first.
        config.setProperty("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa");
        session.setConfig(config);
        // This is the socket read timeout in milliseconds, separate from the 10 s connect timeout
        // below.
        session.setTimeout(120000); // 会话超时2分钟
        // 设置密码认证（如果提供）
        if (!StringUtils.isEmpty(key.getPassword())) {
            // A password and a key identity may both be set, and JSch can then use whichever
            // method the server accepts.
            session.setPassword(key.getPassword());
        }
        session.connect(10000); // 连接超时10秒
        // 创建SFTP通道
        Channel channel;
        try {
            channel = session.openChannel("sftp");
            // The channel connect takes no timeout argument here, so it relies on the session
            // timeout set above.
            channel.connect();
        } catch (JSchException e) {
            // The caller only gets the exception, so the connected session is closed here.
            session.disconnect();
            throw e;
        }
        ChannelSftp sftp = (ChannelSftp) channel;
        logger.info("Connected to " + key.getHost() + ".");
        return sftp;
    }

    /**
     * 创建SSHD SFTP连接
     * 使用Apache MINA SSHD客户端
     * 
     * @param key SFTP连接池键，包含连接所需的所有参数
     * @return 封装好的SSHD SFTP连接
     * @throws IOException 当连接建立失败时抛出
     */
    public SSHDSftpConnection createSSHDConnection(SftpPoolKey key) throws IOException {
        // Each call creates and starts its own SshClient, which must be stopped when the
        // connection is discarded.
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(getServerKeyVerifier(key.getCustomID()));
        client.start();

        // The try begins after start(), so any IOException from connect, auth or SFTP setup stops
        // the client before it is rethrown.
        try {
            // 建立SSH连接，5秒超时
            ClientSession session = client.connect(key.getUsername(), key.getHost(), key.getPort())
                    .verify(5000L).getSession();
            // 配置密码认证
            if (StringUtils.isNotEmpty(key.getPassword())) {
                session.addPasswordIdentity(key.getPassword());
            }
            // 配置密钥认证
            if (StringUtils.isNotEmpty(key.getCertFileName())) {
                // The key provider is set in addition to any password identity, so both can be
                // offered during auth.
                configureSSHDCert(session, key);
            }
            // 完成认证
            session.auth().verify(5000L);

            // 创建SFTP客户端
            SftpClient sftpClient = SftpClientFactory.instance().createSftpClient(session);

            // On success the client is not stopped here; it is handed over with the session and
            // SFTP client inside the returned connection.
            return new SSHDSftpConnection(client, session, sftpClient);
        } catch (IOException e) {
            // 连接失败时清理资源
            client.stop();
            throw e;
        }
    }

    /**
     * 配置SSHD SSH证书
     * 读取证书并配置到SSH会话中
     * 
     * @param session SSH会话对象
     * @param key SFTP连接池键
     * @throws IOException 当证书配置失败时抛出
     */
    private void configureSSHDCert(ClientSession session, SftpPoolKey key) throws IOException {
        // The key is stored on disk because FileKeyPairProvider reads from a file path.
        try {
            // 获取证书内容
            String ftpCert = getFtpCert(key.getBankLoginID(), key.getCustomID());
            if (StringUtils.isNotEmpty(ftpCert)) {
                // 准备本地存储目录
                String certStorePath = getCertStorePath(key.getCustomID());
                Path dirPath = Paths.get(certStorePath);
                if (!Files.exists(dirPath)) {
                    Files.createDirectories(dirPath);
                }
                // 保存证书文件
                Path certPath = Paths.get(certStorePath + File.separator + key.getCertFileName());
                // As in the JSch path, an existing file is kept and not overwritten with newer
                // repository content.
                if (!Files.exists(certPath)) {
                    logger.info("证书不存在，开始保存证书内容到对应目录:" + certPath);
                    FileContentWriterUtil.writeUTF8FileContent(certPath.toString(), ftpCert);
                    if (Files.exists(certPath)) {
                        logger.info("证书保存成功");
                    }
                }
                // 创建密钥提供者并设置到会话中
                FileKeyPairProvider fileKeyPairProvider = new FileKeyPairProvider(certPath);
                // The provider replaces the session's key identity provider, so only this file's
                // keys are offered.
                session.setKeyIdentityProvider(fileKeyPairProvider);
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged so that createSSHDConnection's cleanup sees the
            // original error.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a repository or decryption error, is wrapped in an
            // IOException to fit the method's signature.
            throw new IOException(ResManager.loadKDString("SSHD连接配置证书异常", "AqapSftpConnectionCreator_0", "ebg-aqap-proxy"), e);
        }
    }

    /**
     * 获取FTP证书
     * 从用户证书仓库获取并解密FTP证书内容
     * 
     * @param bankLoginID 银行登录ID，用于定位证书
     * @param customID 客户ID，用于定位证书
     * @return 证书内容字符串，如果证书不存在返回null
     */
    private String getFtpCert(String bankLoginID, String customID) {
        // 获取用户证书仓库
        UserCertRepository userCertRepository = SpringContextUtil
                .getBean(UserCertRepository.class);
        // 查询FTP证书信息
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                "ftp_cert_path", bankLoginID, customID);
        // A missing record gives null, and both callers then skip key configuration.
        if (certInfo == null) return null;
        
        // 获取加密信息并解密
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        // Decryption takes the customID and certID from the stored record, not from the pool key,
        // together with the cipher version parsed from the content.
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());

        // 转换为字符串
        return StringUtils.byteToString(fileContent);
    }

    /**
     * 获取加密信息
     * 解析加密数据并解码
     * 
     * @param data 加密的数据字符串
     * @return 已填充解码后文件字节的加密信息对象
     */
    private CipherInfo getCipherInfo(String data) {
        // The stored string is parsed into a CipherInfo holding a version and Base64 cipher data,
        // and the decoded bytes are placed back into the same object.
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);

        // 根据密钥版本选择不同的Base64解码方式
        if (cipherInfo.getCipherVersion() == 0) {
            // Version 0 uses the JDK decoder, which throws IllegalArgumentException on characters
            // outside the Base64 alphabet.
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            // Other versions use commons-codec, which skips characters outside the Base64 alphabet
            // instead of failing.
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    /**
     * 获取证书存储路径
     * 生成并确保证书存储目录存在
     * 
     * @param customID 客户ID，用于生成唯一的存储路径
     * @return 证书存储路径
     */
    private static String getCertStorePath(String customID) {
        // 获取工作目录
        String storageRootPath = System.getProperty("user.dir");
        // 构建完整的证书存储路径
        String path = storageRootPath + File.separator + "cert" + File.separator + customID;
        
        // 确保目录存在
        File file = FileCommonUtils.getFileByPath(path);
        // With user.dir "/app" and customID "C1" the result is "/app/cert/C1", and the directory
        // is created if missing.
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Returns known_hosts in the customer's certificate folder, created empty when missing, since
     * JSch writes a new host key only into a file that exists.
     */
    private static String getKnownHostsPath(String customID) {
        String path = getCertStorePath(customID) + File.separator + "known_hosts";
        if (!new File(path).exists()) {
            FileContentWriterUtil.writeUTF8FileContent(path, "");
        }
        return path;
    }

    /**
     * JSch knows no accept-new, so it is built on known_hosts: "no" records the key of a host not
     * listed there yet, and "yes" refuses a listed host whose key has changed. JSch lists a host on
     * a port other than 22 as [host]:port.
     */
    static String getStrictHostKeyChecking(JSch jsch, String customID, String host, int port) throws JSchException {
        jsch.setKnownHosts(getKnownHostsPath(customID));
        String hostID = port == 22 ? host : "[" + host + "]:" + port;
        return jsch.getHostKeyRepository().getHostKey(hostID, null).length == 0 ? "no" : "yes";
    }

    /**
     * The same rule for an SSHD client: a server not in known_hosts is accepted and recorded, and
     * a recorded server that shows another key is refused.
     */
    static ServerKeyVerifier getServerKeyVerifier(String customID) {
        return new KnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, Paths.get(getKnownHostsPath(customID)));
    }
}
