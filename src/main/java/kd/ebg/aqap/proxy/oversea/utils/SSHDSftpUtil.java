/*
 * Downloads, deletes and uploads files on a bank's SFTP server, using connection settings read
 * from the current request context. All three public operations follow the same pattern: borrow a
 * connection, do the work, then either return the connection or discard it, depending on a local
 * success flag. A system property chooses where connections come from. When pooling is on, they
 * come from SSHDSftpConnectionPool, which the singleton constructor initialises once. When pooling
 * is off, a fresh client and session are built through connect(), and they are closed afterwards.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.ebg.aqap.common.framework.properties.SystemPropertyConfig;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.sftp.pool.SSHDSftpConnection;
import kd.ebg.egf.common.framework.sftp.pool.SSHDSftpConnectionPool;
import kd.ebg.egf.common.framework.sftp.pool.SftpPoolKey;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * SSHD SFTP文件处理工具类。
 */
public class SSHDSftpUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SSHDSftpUtil.class);
    /**
     * Created lazily by getInstance(). The pool initialisation in the constructor therefore
     * happens only on first use.
     */
    private static SSHDSftpUtil instance = null;

    /**
     * Synchronized so that concurrent first callers cannot build two instances and call
     * SSHDSftpConnectionPool.init twice.
     */
    public synchronized static SSHDSftpUtil getInstance() {
        if (instance == null) {
            instance = new SSHDSftpUtil();
        }
        return instance;
    }

    private SSHDSftpUtil() {
        // 注入 AQAP 的 SftpConnectionCreator
        AqapSftpConnectionCreator creator = new AqapSftpConnectionCreator();
        // Registers the connection creator with the static pool. It runs only once because the
        // constructor is private and called only from getInstance().
        SSHDSftpConnectionPool.init(creator);
    }

    /**
     * 从连接池获取SSHD连接。
     */
    private SSHDSftpConnection borrowConnection() {
        // With pooling disabled, every borrow opens a brand-new connection. releaseConnection and
        // invalidateConnection then just close it.
        if (!SystemPropertyConfig.isSftpPoolEnabled()) {
            return directCreateConnection();
        }
        try {
            // The pool key is derived from the current context, so connections are grouped by
            // whatever that context holds, not shared blindly across requests.
            SftpPoolKey key = SftpPoolKey.buildFromContext();
            SSHDSftpConnection conn = SSHDSftpConnectionPool.borrowConnection(key);
            logger.info("从SSHD连接池获取SFTP连接成功。");
            return conn;
        } catch (Exception ex) {
            logger.error("从SSHD连接池获取SFTP连接失败", ex);
            throw new RuntimeException(ResManager.loadKDString("从SSHD连接池获取SFTP连接失败",
                    "SSHDSftpUtil_0", "ebg-aqap-proxy"), ex);
        }
    }

    /**
     * 归还/释放SSHD连接。
     */
    private void releaseConnection(SSHDSftpConnection conn) {
        // A healthy connection goes back to the pool for reuse. In direct mode it is simply
        // closed, because nothing else will reuse it.
        if (SystemPropertyConfig.isSftpPoolEnabled()) {
            SSHDSftpConnectionPool.returnConnection(conn);
        } else {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * 关闭SSHD连接（不回池）。
     */
    private void invalidateConnection(SSHDSftpConnection conn) {
        // Used after a failure, so that a possibly broken connection is never handed back out by
        // the pool.
        if (SystemPropertyConfig.isSftpPoolEnabled()) {
            SSHDSftpConnectionPool.invalidateConnection(conn);
        } else {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * 直接创建SSHD连接（连接池未开启时使用）。
     */
    private SSHDSftpConnection directCreateConnection() {
        // Each direct connection starts its own SshClient. The client, the session and the SFTP
        // channel are bundled together in the returned SSHDSftpConnection.
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AqapSftpConnectionCreator.getServerKeyVerifier(EBContext.getContext().getCustomID()));
        try {
            client.start();
            ClientSession session = connect(client);
            SftpClient sftpClient = SftpClientFactory.instance().createSftpClient(session);
            logger.info("直连模式创建SSHD SFTP连接成功。");
            return new SSHDSftpConnection(client, session, sftpClient);
        } catch (IOException ex) {
            // Stopping the client also closes the session it opened.
            client.stop();
            logger.error("直连模式创建SSHD SFTP连接失败", ex);
            throw new RuntimeException(ResManager.loadKDString("创建SSHD SFTP连接失败",
                    "SSHDSftpUtil_1", "ebg-aqap-proxy"), ex);
        }
    }

    /**
     * 将所有的文件：从Sftp服务器中下载到本地<br>
     */
    public void downloadAllFiles(String desFileDir) {
        // 从上下文中获取FTP下载路经
        String sftpDownloadPath = RequestContextUtils.getBankParameterValue("ftp_download_path");
        SSHDSftpConnection conn = null;
        // Set only after every step succeeds. The finally block uses it to choose between release
        // and invalidate.
        boolean success = false;
        try {
            conn = borrowConnection();
            SftpClient sftp = conn.getSftpClient();
            Iterable<SftpClient.DirEntry> dirEntries = sftp.readDir(sftpDownloadPath);
            // The base directory is made absolute and normalised so that the startsWith check
            // below compares like with like.
            Path baseDir = Paths.get(desFileDir).toAbsolutePath().normalize();
            int count = 0;
            for (SftpClient.DirEntry entry : dirEntries) {
                boolean isDirectory = entry.getAttributes().isDirectory();
                if (isDirectory) {
                    continue;
                }
                Path resolve = baseDir.resolve(entry.getFilename()).normalize();
                // Filenames that escape the target are skipped. For example, "../x" resolves
                // outside baseDir, and "." resolves to baseDir itself.
                if (!resolve.startsWith(baseDir) || resolve.equals(baseDir)) {
                    logger.info("文件名不在本地下载目录内，跳过：" + entry.getFilename());
                    continue;
                }
                // 远程文件需带上下载目录
                String remoteFile = sftpDownloadPath.endsWith("/")
                        ? sftpDownloadPath + entry.getFilename()
                        : sftpDownloadPath + "/" + entry.getFilename();
                try (InputStream inputStream = sftp.read(remoteFile, SftpClient.OpenMode.Read)) {
                    // Local files with the same name are overwritten. Files downloaded before a
                    // failure stay on disk.
                    Files.copy(inputStream, resolve, StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
            logger.info("SFTP路径为：" + sftpDownloadPath + "，成功下载到文件数：" + count);
            success = true;
        } catch (Exception ex) {
            // Errors are only logged. The caller gets no exception or return value, and the
            // connection is then invalidated.
            logger.error("从银行sftp下载文件异常", ex);
        } finally {
            if (conn != null) {
                if (success) {
                    releaseConnection(conn);
                } else {
                    invalidateConnection(conn);
                }
            }
        }
    }

    /**
     * 从sftp服务器上删除文件
     */
    public void deleteFiles(List<String> fileNames) {
        // 从上下文中获取FTP下载路经
        String sftpDownloadPath = RequestContextUtils.getBankParameterValue("ftp_download_path");
        String is_need_delete_file = null;
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        if (!CollectionUtils.isEmpty(runningParams)) {
            is_need_delete_file = EBContext.getContext().getRunningParams().get("is_need_delete_file");
        }
        // A missing map or key gives null, which parses as false. Deletion happens only when the
        // running parameter is "true", ignoring case.
        boolean need_delete_file = Boolean.parseBoolean(is_need_delete_file);
        if (!need_delete_file || CollectionUtil.isEmpty(fileNames)) {
            return;
        }
        SSHDSftpConnection conn = null;
        boolean success = false;
        try {
            conn = borrowConnection();
            SftpClient sftp = conn.getSftpClient();
            for (String fileName : fileNames) {
                String path = sftpDownloadPath;
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                try {
                    // Each file is removed separately, and a failure is only logged. One bad file
                    // does not stop the rest, and the connection is still treated as healthy.
                    sftp.remove(path + fileName);
                } catch (Exception ex) {
                    logger.error("删除sftp上文件：" + fileName + "失败,忽略此步", ex);
                }
            }
            success = true;
        } catch (Exception ex) {
            logger.error("从银行sftp删除文件异常", ex);
        } finally {
            if (conn != null) {
                if (success) {
                    releaseConnection(conn);
                } else {
                    invalidateConnection(conn);
                }
            }
        }
    }

    /**
     * 上送文件到sftp上送目录
     *
     * @param uploadFilePath: 文件路径
     * @return 返回上送成功（true）、上送失败（false）
     */
    public boolean upload(String uploadFilePath) {
        SSHDSftpConnection conn = null;
        boolean success = false;
        try {
            conn = borrowConnection();
            SftpClient sftp = conn.getSftpClient();
            // sftp上传路径
            EBContext context = EBContext.getContext();
            IParameter parameter = context.getParameter();
            String sftpUploadPath = parameter.getBankParameter("ftp_upload_path");
            Path filePath = Paths.get(uploadFilePath);
            // The remote name is the upload path plus "/" plus the local file name. For example,
            // "/tmp/a.zip" becomes "<ftp_upload_path>/a.zip".
            sftp.put(filePath, sftpUploadPath + "/" + filePath.getFileName());
            logger.info("上传文件成功!");
            success = true;
            // The finally block still runs after this return, with success already true, so the
            // connection is released rather than invalidated.
            return true;
        } catch (Exception ex) {
            logger.error("上传文件出错", ex);
            // Every failure, including a failure to borrow a connection, is reported as false
            // instead of an exception.
            return false;
        } finally {
            if (conn != null) {
                if (success) {
                    releaseConnection(conn);
                } else {
                    invalidateConnection(conn);
                }
            }
        }
    }

    /**
     * 内部方法，连接sftp服务，获取一个ClientSession实例
     */
    @Deprecated
    public ClientSession connect(SshClient client) throws IOException {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        String sftpIP = parameter.getBankParameter("ip");
        String sftpPortStr = parameter.getBankParameter("exchangePort");
        String sftpCertPath = parameter.getBankParameter("ftp_cert_path");
        String sftpUserName = parameter.getBankParameter("ftp_user_name");
        String sftpPassword = parameter.getBankParameter("ftp_password");
        // The port comes from the "exchangePort" bank parameter as text and must be numeric.
        int sftpPort = Integer.parseInt(sftpPortStr);
        // The connect attempt is allowed 5000 ms before verify fails.
        ClientSession session = client.connect(sftpUserName, sftpIP, sftpPort).verify(5000L).getSession();
        // A password identity and a key identity can both be registered. The server decides which
        // one it accepts during auth.
        if (StringUtils.isNotEmpty(sftpPassword)) {
            session.addPasswordIdentity(sftpPassword);
        }
        if (StringUtils.isNotEmpty(sftpCertPath)) {
            String ftpCert = OverseaSFTPUtils.getFtpCert();
            if (StringUtils.isNotEmpty(ftpCert)) {
                // The key file is kept under <user.dir>/cert/<customID>/<ftp_cert_path>, so each
                // custom ID has its own directory.
                String parentPath = System.getProperty("user.dir") + File.separator + "cert" + File.separator + context.getCustomID();
                Path path = Paths.get(parentPath);
                if (!Files.exists(path)) {
                    Files.createDirectories(path);
                }
                Path certPath = Paths.get(parentPath + File.separator + sftpCertPath);
                // The certificate content is written only when the file is missing. An existing
                // file is reused as-is.
                if (!Files.exists(certPath)) {
                    logger.info("证书不存在，开始保存证书内容到对应目录:" + certPath);
                    FileContentWriterUtil.writeUTF8FileContent(certPath.toString(), ftpCert);
                    if (Files.exists(certPath)) {
                        logger.info("证书保存成功");
                    }
                }
                FileKeyPairProvider fileKeyPairProvider = new FileKeyPairProvider(certPath);
                session.setKeyIdentityProvider(fileKeyPairProvider);
            }
        }
        // Authentication is verified with a 5000 ms limit. A failure throws, and the session is
        // never returned.
        session.auth().verify(5000L);
        return session;
    }

    /**
     * 内部方法，获取SSHClient实例
     */
    @Deprecated
    public SshClient getSSHClient() {
        // Returns a started client that the caller must stop itself.
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AqapSftpConnectionCreator.getServerKeyVerifier(EBContext.getContext().getCustomID()));
        client.start();
        return client;
    }
}
