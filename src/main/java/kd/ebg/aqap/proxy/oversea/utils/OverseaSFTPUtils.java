/*
 * Moves files between local disk and an SFTP server for a bank channel, reading host, credentials
 * and remote directories from the current EBContext bank and running parameters. Every public
 * transfer gets one ChannelSftp through borrowSftp. That channel comes from the JSch connection
 * pool when pooling is enabled, or otherwise from a fresh session opened by directConnect and
 * startConnect with retries. After the work, the channel goes back through releaseSftp if the
 * whole operation succeeded, or through invalidateSftp if it failed, so a broken channel is not
 * lent out again. Remote download paths may carry a ${...} date template that parseFormat expands
 * before use.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.ebg.aqap.common.framework.properties.SystemPropertyConfig;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.conf.IParameter;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.framework.sftp.pool.JSchSftpConnectionPool;
import kd.ebg.egf.common.framework.sftp.pool.SSHDSftpConnectionPool;
import kd.ebg.egf.common.framework.sftp.pool.SftpPoolKey;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

public class OverseaSFTPUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OverseaSFTPUtils.class);

    /**
     * Single shared instance, created lazily under the class lock in getInstance; since the
     * constructor is private, the pool setup in it runs only once.
     */
    private static OverseaSFTPUtils instance = null;

    public static synchronized OverseaSFTPUtils getInstance() {
        if (instance == null) {
            instance = new OverseaSFTPUtils();
        }
        return instance;
    }

    /**
     * Both pools receive the same AqapSftpConnectionCreator here, so callers that obtain the
     * utility through getInstance find the pools initialised before their first borrow.
     */
    private OverseaSFTPUtils() {
        // 注册连接器并初始化连接池
        AqapSftpConnectionCreator creator = new AqapSftpConnectionCreator();
        JSchSftpConnectionPool.init(creator);
        SSHDSftpConnectionPool.init(creator);
    }

    // ==================== 连接池管理方法 ====================

    /**
     * 从连接池获取SFTP连接
     *
     * @return ChannelSftp对象
     * @throws RuntimeException 获取连接失败
     */
    public ChannelSftp borrowSftp() {
        // The pool flag is read on every call rather than cached, so borrow, release and
        // invalidate each follow the flag's current value.
        if (SystemPropertyConfig.isSftpPoolEnabled()) {
            try {
                SftpPoolKey key = SftpPoolKey.buildFromContext();
                ChannelSftp sftp = JSchSftpConnectionPool.borrowSftp(key);
                logger.info("从连接池获取SFTP连接成功。");
                return sftp;
            } catch (Exception e) {
                logger.error("从连接池获取SFTP连接失败", e);
                // The pool failure is kept as the cause of the RuntimeException; connect() relies
                // on that cause to rethrow a JSchException.
                throw new RuntimeException(ResManager.loadKDString("从连接池获取SFTP连接失败", "OverseaSFTPUtils_3", "ebg-aqap-proxy"), e);
            }
        } else {
            // Without pooling, each borrow opens a new session and channel, which releaseSftp or
            // invalidateSftp later closes.
            return this.directConnect();
        }
    }

    /**
     * 释放SFTP连接回连接池
     *
     * @param sftp ChannelSftp对象
     */
    public void releaseSftp(ChannelSftp sftp) {
        // In direct mode, releasing and invalidating behave the same, because both just close the
        // channel and its session; only the pool distinguishes returning a channel for reuse from
        // discarding it.
        if (SystemPropertyConfig.isSftpPoolEnabled()) {
            JSchSftpConnectionPool.returnSftp(sftp);
        } else {
            this.disconnectQuietly(sftp);
        }
    }

    /**
     * 废弃SFTP连接
     *
     * @param sftp ChannelSftp对象
     */
    public void invalidateSftp(ChannelSftp sftp) {
        // Called after a failed operation so the pool drops the channel instead of handing it out
        // again.
        if (SystemPropertyConfig.isSftpPoolEnabled()) {
            JSchSftpConnectionPool.invalidateSftp(sftp);
        } else {
            this.disconnectQuietly(sftp);
        }
    }

    // ====================文件传输方法 ====================

    /**
     * 上传SFTP文件
     *
     * @param uploadFilePath 待上传文件路径
     * @return 上传成功为true，失败为false
     */
    public boolean upload(String uploadFilePath) {

        ChannelSftp sftp = null;
        // success stays false unless the upload returns true, so both a false result and an
        // exception lead to invalidateSftp in the finally block.
        boolean success = false;
        try {
            sftp = this.borrowSftp();
            // The delegate catches its own exceptions and returns false, so the catch below mainly
            // covers a failure inside borrowSftp or getFileByPath; if borrowing failed, sftp is
            // still null and nothing is released.
            success = upload(FileCommonUtils.getFileByPath(uploadFilePath), sftp);
            return success;
        } catch (Exception e) {
            logger.error("SFTP上传文件失败。", e);
            return false;
        } finally {
            if (sftp != null) {
                if (success) {
                    releaseSftp(sftp);
                } else {
                    invalidateSftp(sftp);
                }
            }
        }
    }

    /**
     * 上传SFTP文件（复用连接）
     *
     * @param uploadFilePath 待上传文件路径
     * @param sftp           SFTP连接对象
     * @return 上传成功为true，失败为false
     */
    public boolean upload(String uploadFilePath, ChannelSftp sftp) {
        // The caller owns sftp here: this overload neither releases nor invalidates it.
        return upload(FileCommonUtils.getFileByPath(uploadFilePath), sftp);
    }

    /**
     * 上传SFTP文件（复用连接）
     *
     * @param uploadFile 待上传文件
     * @param sftp       SFTP连接对象
     * @return 上传成功为true，失败为false
     */
    public boolean upload(File uploadFile, final ChannelSftp sftp) {

        try {
            EBContext context = EBContext.getContext();
            IParameter parameter = context.getParameter();
            final String ftpPath = parameter.getBankParameter("ftp_upload_path");
            final String customFtpPath = RequestContextUtils.getRunningParam("custom_sftp_upload_path");
            // A non-empty running parameter custom_sftp_upload_path takes precedence over the bank
            // parameter ftp_upload_path. Unlike download paths, neither value is passed through
            // parseFormat, so a ${...} template here is used literally.
            final String directory = StringUtils.isNotEmpty(customFtpPath) ? customFtpPath : ftpPath;
            // doUpload changes the channel's working directory, and that change persists if the
            // caller keeps using the same channel.
            return doUpload(directory, uploadFile, sftp);
        } catch (Exception e) {
            logger.error("SFTP上传文件失败。", e);
            return false;
        }
    }

    public void deleteSftpFiles(List<String> fileNames) {

        String is_need_delete_file = null;
        Map<String, String> runningParams = EBContext.getContext().getRunningParams();
        if (!CollectionUtils.isEmpty(runningParams)){
            is_need_delete_file =  EBContext.getContext().getRunningParams().get("is_need_delete_file");
        }
        // Deletion is opt-in: is_need_delete_file must parse as true, and Boolean.parseBoolean
        // ignores case. A missing parameter map or key leaves the value null, which parses as
        // false.
        boolean need_delete_file = Boolean.parseBoolean(is_need_delete_file);
        // This check runs before any connection is borrowed, so no channel is touched when
        // deletion is off or the list is empty.
        if (!need_delete_file || CollectionUtil.isEmpty(fileNames))
            return;
        ChannelSftp sftp = null;
        boolean success = false;
        try {
            EBContext context = EBContext.getContext();
            IParameter parameter = context.getParameter();
            // Files are removed from the folders downloadAllFiles reads: each
            // custom_sftp_download_path, or else ftp_download_path, with its template expanded.
            final List<String> ftpPaths = resolveDownloadPaths((ParameterImpl) parameter);
            sftp = this.borrowSftp();
            logger.info("开始删除Sftp上的文件");
            for (String ftpPath : ftpPaths) {
                logger.info("切换到Sftp目录：" + ftpPath);
                // A folder that cannot be entered is skipped, as downloadAllFiles skips it. A
                // failing rm for one file is only logged and the loop continues, so the operation
                // still counts as successful.
                try {
                    sftp.cd(ftpPath);
                } catch (SftpException e) {
                    logger.error("SFTP路径" + ftpPath + "无法进入，跳过删除。", e);
                    continue;
                }

                for(String fileName : fileNames) {
                    try {
                        // The name is joined to the directory with a forward slash, the separator
                        // SFTP paths use whatever the local platform is.
                        sftp.rm(ftpPath + "/" + fileName);
                        logger.info(String.format("删除sftp上对应文件%s成功", fileName));
                    } catch (SftpException e) {
                        logger.error("删除sftp上文件："+fileName+"失败,忽略此步", e);
                    }
                }
            }
            success = true;
        } catch (Exception e) {
            logger.error("SFTP删除文件失败。", e);
        } finally {
            if (sftp != null) {
                if (success) {
                    releaseSftp(sftp);
                } else {
                    invalidateSftp(sftp);
                }
            }
            logger.info("释放SFTP连接成功。");
        }

    }

    /**
     * Download all files
     *
     * @param desFileDir desFileDir
     * @param ignoreFile 忽略的文件名前缀
     */
    public void downloadAllFiles(String desFileDir, String ignoreFile) {
        ChannelSftp sftp = null;
        boolean success = false;
        try {
            EBContext context = EBContext.getContext();
            // The cast gives access to getBankParameters, which resolveDownloadPaths needs to scan
            // every custom download path key.
            ParameterImpl parameter = (ParameterImpl) context.getParameter();

            List<String> ftpPaths = resolveDownloadPaths(parameter);
            sftp = this.borrowSftp();
            logger.info("从连接池获取SFTP连接成功，开始下载文件。");
            for (String ftpPath : ftpPaths) {
                // An unreadable path is logged and skipped so the remaining paths are still
                // downloaded; only errors outside this per-path try mark the operation as failed.
                try {
                    Vector allFiles = sftp.ls(ftpPath);
                    // 移除文件列表中的文件夹
                    Iterator iterator = allFiles.iterator();
                    // Directory entries are removed through the iterator itself, since removing
                    // from the Vector directly while iterating would throw
                    // ConcurrentModificationException.
                    while (iterator.hasNext()) {
                        ChannelSftp.LsEntry downloadFile = (ChannelSftp.LsEntry) iterator.next();
                        boolean dir = downloadFile.getAttrs().isDir();
                        if (dir) {
                            iterator.remove();
                        }
                    }
                    logger.info("SFTP路径为：" + ftpPath + "，获取到文件数：" + allFiles.size());
                    downloadBatchFiles(ftpPath, allFiles, desFileDir, sftp, ignoreFile);
                } catch (SftpException e) {
                    logger.error("SFTP路径" + ftpPath + "获取待下载文件列表失败。", e);
                }
            }
            success = true;
        } catch (Exception e) {
            logger.error("SFTP下载文件失败。", e);
        } finally {
            logger.info("释放SFTP连接开始。");
            if (sftp != null) {
                if (success) {
                    releaseSftp(sftp);
                } else {
                    invalidateSftp(sftp);
                }
            }
            logger.info("释放SFTP连接成功。");
        }
    }

    /**
     * Download all files
     *
     * @param desFileDir desFileDir
     */
    @Deprecated
    public void downloadAllFilesFromMultiDirs(String desFileDir) {
        // Passing an empty prefix disables prefix filtering, because downloadBatchFiles applies
        // the prefix only when it is non-empty.
        downloadAllFiles(desFileDir, "");
    }

    /**
     * 解析下载路径列表
     *
     * @param parameter 参数
     * @return 下载路径列表
     */
    private List<String> resolveDownloadPaths(ParameterImpl parameter) {
        Map<String, String> bankParameters = parameter.getBankParameters();
        List<String> ftpPaths = new ArrayList<>(4);
        // Every bank parameter whose key begins with custom_sftp_download_path contributes one
        // expanded path. For example, keys custom_sftp_download_path1 and
        // custom_sftp_download_path2 yield two directories, in the map's iteration order.
        bankParameters.forEach((k, v) -> {
            if (k.startsWith("custom_sftp_download_path")) {
                ftpPaths.add(parseFormat(v));
            }
        });

        // ftp_download_path is used only when no custom path key exists, never in addition to
        // them.
        if (ftpPaths.isEmpty()) {
            String ftpPath = parameter.getBankParameter("ftp_download_path");
            ftpPath = parseFormat(ftpPath);
            ftpPaths.add(ftpPath);
        }
        return ftpPaths;
    }

    /**
     * 开始连接
     *
     * @param host            主机
     * @param port            端口
     * @param username        用户名
     * @param ftpPassword     密码
     * @param ftpCertFileName 证书文件名
     * @param ftpCertPassword 证书密码
     * @return sftp
     * @throws JSchException 通道异常
     * @deprecated 统一从连接池获取
     */
    @Deprecated
    public ChannelSftp startConnect(String host, int port, String username,
                                    final String ftpPassword, String ftpCertFileName,
                                    final String ftpCertPassword) throws JSchException {
        // A new JSch instance per call keeps the identity added below from affecting other
        // connections.
        final JSch jsch = new JSch();
        logger.info("准备建立SFTP连接。");
        String ftpCertPath = null;
        // A key identity is added only when a certificate file name is configured and stored
        // certificate content is found for the current login; otherwise authentication relies on
        // the password alone.
        if (!StringUtils.isEmpty(ftpCertFileName)) {
            String ftpCert = getFtpCert();
            if (StringUtils.isNotEmpty(ftpCert)) {
                File cert = FileCommonUtils.getFileByPath(getFtpCertPath(), ftpCertFileName);
                ftpCertPath = getFtpCertPath() + File.separator + ftpCertFileName;
                // An existing file at this path is reused as is, so the stored content is written
                // out only when the file is absent.
                if (!cert.exists()) {
                    logger.info("证书不存在，开始保存到对应目录:" + ftpCertPath);
                    FileContentWriterUtil.writeUTF8FileContent(ftpCertPath, ftpCert);
                    File fileByPath = FileCommonUtils.getFileByPath(ftpCertPath);
                    if (fileByPath.exists()) {
                        logger.info("证书保存成功");
                    }
                }
                // An empty passphrase means the key file is loaded without one.
                if (StringUtils.isEmpty(ftpCertPassword)) {
                    jsch.addIdentity(ftpCertPath);
                } else {
                    jsch.addIdentity(ftpCertPath, ftpCertPassword);
                }
            }
        }
        final Session session = jsch.getSession(username, host, port);
        final Properties config = new Properties();
        // A host key unknown on first contact is recorded in the customer's known_hosts, and a host
        // whose recorded key has changed is rejected.
        config.setProperty("StrictHostKeyChecking",
                AqapSftpConnectionCreator.getStrictHostKeyChecking(jsch, EBContext.getContext().getCustomID(), host, port));
        // ssh-rsa is appended to the session's current algorithm lists so servers limited to SHA-1
        // RSA host keys or client signatures can still be reached; the existing defaults come
        // first and keep their priority.
        config.setProperty("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa");
        config.setProperty("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa");
        session.setConfig(config);
        // 120000 ms is the session's socket read timeout, while connect below waits at most 10000
        // ms to establish the session.
        session.setTimeout(120000);
        if (!StringUtils.isEmpty(ftpPassword)) {
            session.setPassword(ftpPassword);
        }
        session.connect(10000);
        final Channel channel;
        try {
            channel = session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            // Otherwise each failed attempt would leave its connected session open.
            clear(session);
            throw e;
        }
        final ChannelSftp sftp = (ChannelSftp) channel;
        logger.info("Connected to " + host + ".");
        return sftp;
    }

    /**
     * 直连模式创建Sftp连接，连接池未启用时使用
     *
     * @return Sftp连接
     */
    private ChannelSftp directConnect() {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        final String host = parameter.getBankParameter("ip");
        final String portStr = parameter.getBankParameter("exchangePort");
        final String certFileName = parameter.getBankParameter("ftp_cert_path");
        final String username = parameter.getBankParameter("ftp_user_name");
        final String password = parameter.getBankParameter("ftp_password");
        final String certPassword = parameter.getBankParameter("ftp_cert_password");
        // A missing or non-numeric exchangePort fails here with NumberFormatException before any
        // attempt, and it leaves borrowSftp without being wrapped.
        int port = Integer.parseInt(portStr);

        int count = 0;
        // Up to four attempts. Each JSchException increments count; after the fourth failure count
        // becomes 4 and the exception is rethrown wrapped. Each of the first three failures is
        // followed by a 5 second pause, so a host that never answers costs three pauses plus four
        // connect timeouts.
        while (count <= 3) {
            try {
                ChannelSftp sftp = this.startConnect(host, port, username, password, certFileName, certPassword);
                logger.info("直连模式创建SFTP连接成功。");
                return sftp;
            } catch (JSchException e) {
                count++;
                if (count > 3) {
                    logger.error("直连模式创建SFTP连接已超出最大重试次数");
                    throw new RuntimeException(ResManager.loadKDString("创建SFTP连接失败", "OverseaSFTPUtils_4", "ebg-aqap-proxy"), e);
                }
                logger.error("直连模式创建SFTP连接出错，准备第" + count + "次重试", e);

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before giving up so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ResManager.loadKDString("创建SFTP连接失败", "OverseaSFTPUtils_4", "ebg-aqap-proxy"), e);
                }
            }
        }

        throw new IllegalStateException(ResManager.loadKDString("SFTP连接创建失败，已超出最大重试次数", "OverseaSFTPUtils_5", "ebg-aqap-proxy"));
    }

    /**
     * 创建SFTP连接
     *
     * @return SFTP连接
     * @throws JSchException 通道异常
     * @deprecated 统一从连接池获取
     */
    @Deprecated
    public ChannelSftp connect() throws JSchException {
        // Adapts borrowSftp to the older checked signature. A JSchException cause, such as the one
        // from the last failed direct attempt, is rethrown as is; any other failure, including a
        // bad port, is wrapped in a new JSchException.
        try {
            return borrowSftp();
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            if (cause instanceof JSchException) {
                throw (JSchException) cause;
            }
            throw new JSchException(e.getMessage(), e);
        }
    }

    /**
     * 上传文件到SFTP
     *
     * @param directory  directory
     * @param uploadFile uploadFile
     * @param sftp       sftp
     * @return true 成功，false 失败
     */
    private boolean doUpload(String directory, File uploadFile, ChannelSftp sftp) {

        // A missing local file is rejected before touching the channel, so the remote working
        // directory is left unchanged.
        if (!uploadFile.exists()) {
            logger.error("上传文件失败，待上传文件[" + uploadFile.getAbsolutePath() + "]不存在");
            return false;
        }
        FileInputStream fis = null;
        try {
            // The file is written under its own name into directory, which becomes the channel's
            // working directory.
            sftp.cd(directory);
            fis = new FileInputStream(uploadFile);
            // Errors from put are caught here and turned into false. The outer catches handle a
            // failing cd or a failure to open the local stream. In every case the finally block
            // closes the stream.
            try {
                sftp.put(fis, uploadFile.getName());
                logger.info("上传文件成功!");
                return true;
            } catch (Exception e) {
                logger.error("上传文件出错", e);
                return false;
            }
        } catch (FileNotFoundException e) {
            logger.error("找不到待上传文件" + uploadFile.getAbsolutePath(), e);
        } catch (SftpException e) {
            logger.error("SFTP连接异常。", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error("关闭文件流出错", e);
                }
            }
        }
        // Reached only after one of the outer catches, so the result is false.
        return false;
    }

    /**
     * BatchDownload Files
     *
     * @param directory       目录|文件夹
     * @param downloadFiles   要下载的文件集合
     * @param saveFilePath    存放文件的路径
     * @param sftp            sftp
     * @param ignoreFilePrefix 忽略的文件前缀
     */
    private void downloadBatchFiles(String directory, Vector downloadFiles, String saveFilePath, ChannelSftp sftp, String ignoreFilePrefix) {
        if (downloadFiles == null || downloadFiles.isEmpty()) {
            return;
        }
        File saveFile = FileCommonUtils.getFileByPath(saveFilePath);
        // The local target directory is created on demand; mkdirs also creates any missing parent
        // directories.
        if (!saveFile.exists() && !saveFile.isDirectory())
            saveFile.mkdirs();

        // The pattern comes from the running parameter detail_file_match_pattern and is compiled
        // case-insensitively once per directory rather than once per file.
        String pattern = EBContext.getContext().getRunningParams().get("detail_file_match_pattern");
        Pattern compile  = null;
        if (StringUtils.isNotEmpty(pattern)) {
            compile = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }

        // If cd fails, no file of this directory is fetched and the error is only logged, so
        // downloadAllFiles still treats the run as successful.
        try {
            logger.info("切换到Sftp目录：" + directory);
            sftp.cd(directory);
            int length = downloadFiles.size();
            for (int i = 0; i < length; i++) {
                ChannelSftp.LsEntry downloadFile = (ChannelSftp.LsEntry) downloadFiles.get(i);
                String downloadFileName = downloadFile.getFilename();
                if (".".equalsIgnoreCase(downloadFileName) || "..".equalsIgnoreCase(downloadFileName)) {
                    continue;
                }
                // A non-empty prefix excludes files by a case-sensitive startsWith test.
                if (StringUtils.isNotEmpty(ignoreFilePrefix) && downloadFileName.startsWith(ignoreFilePrefix)) {
                    continue;
                }
                // The pattern filters only names starting with MT94 or CAMT, and it must match the
                // whole name. For example, with pattern MT940.*\.txt the file MT940_01.TXT is kept
                // because case is ignored, while MT942_01.txt is skipped. Files with other names,
                // or any file when no pattern is set, are downloaded.
                if ((downloadFileName.startsWith("MT94") || downloadFileName.startsWith("CAMT"))
                        && compile != null && !compile.matcher(downloadFileName).matches()) {
                    logger.info("文件：" + downloadFileName + "通过正则表达式未匹配上，跳过下载。");
                    continue;
                }
                try {
                    // With a directory as destination, get stores the file there under its remote
                    // name; a failing file is logged and the remaining files are still tried.
                    sftp.get(downloadFileName, saveFilePath);
                    logger.info("下载文件" + downloadFileName + "到" + saveFilePath + "成功");
                } catch (SftpException e) {
                    logger.error("下载文件" + downloadFileName + "失败:{}", e.getMessage());
                }
            }
        } catch (SftpException e) {
            logger.error("切换到Sftp目录异常", e.getMessage());
        }
    }

    /**
     * 安静断开连接
     *
     * @param sftp ChannelSftp对象
     */
    private void disconnectQuietly(ChannelSftp sftp) {
        try {
            if (sftp != null) {
                // The session is read before the channel is closed, and disconnecting it
                // afterwards ends the SSH connection that closing the channel alone would leave
                // open.
                Session session = sftp.getSession();
                sftp.disconnect();
                if (session != null) {
                    session.disconnect();
                }
            }
        } catch (JSchException e) {
            logger.error("释放SFTP连接异常", e);
        }
    }

    /**
     * 清除连接
     *
     * @param session session
     */
    private void clear(Session session) {
        // Disconnects only a connected session, so a null or already closed session is left alone.
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * 获取ftp证书
     *
     * @return ftp证书内容
     */
    @Deprecated
    public static String getFtpCert() {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        String bankConfigID = "ftp_cert_path";
        String bankLoginID = RequestContextUtils.getRequestContext().getBankLoginID();
        String customID = RequestContextUtils.getRequestContext().getCustomID();
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(bankConfigID, bankLoginID, customID);
        // The record is looked up under the configuration ID ftp_cert_path together with the
        // request's bank login ID and custom ID; with no record the method returns null, which
        // startConnect treats as having no key file.
        if (certInfo == null)
            return null;
        // 兼容AES加密与版本
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
        // The decoded bytes are decrypted according to the cipher version, with the record's
        // custom ID and cert ID as further inputs, and then turned into text.
        byte[] fileContent = DesUtil.decryptProxyCert(
                cipherInfo.getFileBytes(),
                certInfo.getCustomID(),
                cipherInfo.getCipherVersion(),
                certInfo.getCertID()
        );
        return getKey(fileContent);
    }

    /**
     * 获取CipherInfo
     *
     * @param data 数据
     * @return CipherInfo
     */
    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK decoder, which rejects characters outside the Base64 alphabet;
        // other versions use the commons-codec decoder, which skips such characters instead of
        // failing.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    /**
     * 获取key
     *
     * @param fileContent 文件内容
     * @return key
     */
    private static String getKey(byte[] fileContent) {

        return StringUtils.byteToString(fileContent);
    }


    /**
     * 获取ftp证书路径
     *
     * @return ftp证书路径
     */
    private String getFtpCertPath() {
        EBContext context = EBContext.getContext();
        String customID = context.getCustomID();
        // Certificates are kept under the JVM working directory in cert/<customID>, giving each
        // customer its own folder; the folder is checked, and created if missing, on every call.
        String storageRootPath = System.getProperty("user.dir");
        checkAndCreatePath(storageRootPath + File.separator + "cert" + File.separator + customID);
        return storageRootPath + File.separator + "cert" + File.separator + customID;
    }


    /**
     * 检查并创建路径
     *
     * @param path path
     */
    private void checkAndCreatePath(String path) {

        File file = FileCommonUtils.getFileByPath(path);
        // mkdirs reports failure by returning false, so only a thrown exception is turned into a
        // service exception here.
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("创建路径: %s发生异常。", "OverseaSFTPUtils_2", "ebg-aqap-proxy"), path),
                        e
                );

            }
        }
    }

    /**
     * 获取路径下的文件列表
     *
     * @param sftp ChannelSftp
     * @param file 路径
     * @return 文件列表
     * @throws Exception 通道异常
     */
    @SuppressWarnings("rawtypes")
    public static List<String> lsFile(ChannelSftp sftp, String file) throws Exception {

        List<String> list = new ArrayList<>(10);
        // Returns bare names of the non-directory entries in listing order; a null listing gives
        // an empty list, and an SftpException from ls propagates to the caller.
        Vector entries = sftp.ls(file);
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                Object obj = entries.elementAt(i);
                if (obj instanceof ChannelSftp.LsEntry) {
                    ChannelSftp.LsEntry entry = ((ChannelSftp.LsEntry) obj);
                    if (!entry.getAttrs().isDir()) {
                        list.add(entry.getFilename());
                    }
                }
            }
        }
        return list;
    }

    /**
     * 解析路径格式
     *
     * @param ftpPath 路径
     * @return 解析后的路径
     */
    public String parseFormat(String ftpPath) {

        // Only the first ${ and the first } are used, so a path holds one template; a path lacking
        // either marker is returned unchanged. Inside the braces, a d'pattern' part becomes the
        // current date and a dt'pattern' part becomes the current date-time, both formatted with
        // DateTimeFormatter.
        final int index = ftpPath.indexOf("${");
        final int index2 = ftpPath.indexOf("}");
        if (index == -1 || index2 == -1) {
            return ftpPath;
        }
        String head = ftpPath.substring(0, index);
        // For /out/${d'yyyyMMdd'}/in, head is /out/, content is d'yyyyMMdd' and tail is /in, so
        // the result is /out/ followed by today's eight-digit date and /in.
        String content = ftpPath.substring(index + 2, index2);
        String tail = ftpPath.substring(index2 + 1);
        try {
            // A dt' template is left to the step below, even when its pattern ends in d.
            int dIndex = content.contains("dt'") ? -1 : content.indexOf("d'");
            if (dIndex != -1) {
                String dHead = content.substring(0, dIndex);
                String dContent = content.substring(dIndex + 2);
                // lastIndexOf takes the last quote in the template as the closing one, so any text
                // after it is kept as dTail and appended after the formatted value.
                int dIndex2 = dContent.lastIndexOf("'");
                if (dIndex2 == -1) {
                    logger.info("动态解析内容不符合规则：{}。", ftpPath);
                    return ftpPath;
                }
                String dTail = dContent.substring(dIndex2 + 1);
                dContent = dContent.substring(0, dIndex2);
                dContent = LocalDate.now().format(DateTimeFormatter.ofPattern(dContent));
                content = dHead + dContent + dTail;
            }
            // Only a dt' template reaches this step unchanged, since the d' step leaves it alone.
            int dtIndex = content.indexOf("dt'");
            if (dtIndex != -1) {
                String dHead = content.substring(0, dtIndex);
                String dContent = content.substring(dtIndex + 3);
                int dIndex2 = dContent.lastIndexOf("'");
                if (dIndex2 == -1) {
                    logger.info("动态解析内容不符合规则：{}。", ftpPath);
                    return ftpPath;
                }
                String dTail = dContent.substring(dIndex2 + 1);
                dContent = dContent.substring(0, dIndex2);
                dContent = LocalDateTime.now().format(DateTimeFormatter.ofPattern(dContent));
                content = dHead + dContent + dTail;
            }
            return head + content + tail;
        } catch (Exception e) {
            logger.info("动态解析出现异常,返回原路径：{}。", ftpPath);
            return ftpPath;
        }

    }


}
