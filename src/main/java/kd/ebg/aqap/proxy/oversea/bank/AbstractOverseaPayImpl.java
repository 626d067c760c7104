/*
 * Builds a bank payment file from a request, stores it locally and uploads it to the bank over
 * SFTP, then marks every payment in the batch as submitted or unknown depending on whether the
 * upload succeeded. doBiz drives the flow: pack, then getPayFileName, then writePayFile, which may
 * zip and PGP-encrypt and sign the content, then upload, then an optional zero-byte control file.
 * Subclasses supply the message format and file names through the abstract and overridable hooks.
 * Progress is recorded in the shared EBContext process flag, which decides how a failure is
 * reported.
 */
package kd.ebg.aqap.proxy.oversea.bank;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IPayTransfer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.constant.BankFileTypeEnum;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.BankFile;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BankFileRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.utils.FileContentWriterUtil;
import kd.ebg.aqap.proxy.oversea.utils.GetKeyStoreHelper;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;
import kd.ebg.aqap.proxy.oversea.utils.SSHDSftpUtil;
import kd.ebg.aqap.proxy.oversea.utils.ZipUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBExceptionEnum;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.file.FileCommonUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

import org.apache.commons.io.IOUtils;

/**
 * 海外银企联代理点支付统一实现抽象类。
 * 提供基于 PGP 的本地文件生成与 SFTP 上传的标准支付流程，
 * 支持子类通过钩子方法自定义支付文件命名和控制文件名称。
 */
public abstract class AbstractOverseaPayImpl implements IPayTransfer, IPay {
    /**
     * Per-class logger for progress and error messages during file generation, encryption, backup
     * and upload.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractOverseaPayImpl.class);

    /**
     * The PROCESS_ constants reuse the exception enum ids as stage markers stored in the context's
     * process flag.
     */
    public static final int PROCESS_PACK = EBExceptionEnum.PACK_EXCEPTION.getId();

    public static final int PROCESS_CONNECTION = EBExceptionEnum.CONNECTION_EXCEPTION.getId();

    public static final int PROCESS_CONNECTED = EBExceptionEnum.CONNECTED_EXCEPTION.getId();
    public static final int PROCESS_PARSE = EBExceptionEnum.PARSE_EXCEPTION.getId();

    /**
     * Runs the payment in order: pack, write the file, then upload. Failures before the upload are
     * rethrown as pay-fail exceptions. Anything thrown once the upload stage starts is stored in
     * the context and yields a null response, so those failures are never reported as a clean
     * packing error.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        try {
            // The flag stays PROCESS_PACK while packing and writing the file, so an exception
            // there gets the packing error message.
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);
            String payFileName = getPayFileName(request);
            String filePath = writePayFile(requestStr, payFileName);
            // From here on the bank may already have received data, so errors are handled by the
            // inner catch instead.
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTION);
            try {
                boolean upload = sendPayFileToBank(filePath);
                if (upload) {
                    String ctlFileName = getCtlFileName(request, payFileName);
                    // A control file is created only when the main file uploaded and the subclass
                    // returned a non-empty name. The default hook returns null, so no control file
                    // is sent.
                    if (StringUtils.isNotEmpty(ctlFileName)) {
                        String ctlPath = writeZeroByteCtlFile(ctlFileName);
                        boolean ctlUploaded = sendPayFileToBank(ctlPath);
                        // If the main file is on the server but its control file is not, the bank
                        // may not have picked it up. The outcome is downgraded so the payments end
                        // up UNKNOWN rather than SUBMITED.
                        if (!ctlUploaded) {
                            logger.error("控制文件上传失败：" + ctlFileName + "，主付款文件已上传，标记为未确认。");
                            upload = false;
                        }
                    }
                }
                // The boolean is passed as a string, and parse turns it back with
                // Boolean.parseBoolean.
                return parse(request, String.valueOf(upload));
            } catch (Throwable throwable) {
                // Only the throwable is recorded; the caller is left to interpret the null return
                // from the context.
                EBContext.getContext().setThrowableAfterSend(throwable);
                return null;
            }
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            String errorMsg = "";
            // Picks a message by stage. If the flag matches neither stage, the message stays empty
            // but the exception is still wrapped and thrown.
            if (EBContext.getContext().getProcessFlag() == PROCESS_CONNECTION) {
                errorMsg = ResManager.loadKDString("创建付款连接时出现异常。", "AbstractOverseaPayImpl_5", "ebg-aqap-proxy");
            } else if (AbstractOverseaPayImpl.PROCESS_PACK == EBContext.getContext().getProcessFlag()) {
                errorMsg = ResManager.loadKDString("打包银行付款请求报文出现异常。", "AbstractOverseaPayImpl_6", "ebg-aqap-proxy");
            }
            throw EBExceiptionUtil.payFailException(errorMsg, e);
        }
    }

    /**
     * Applies one state to every PaymentInfo in the request, without a batch-size check, and wraps
     * the same list in the response. Success means only that the upload completed, not that the
     * bank accepted the payments.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String submitSuccess) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // Boolean.parseBoolean ignores case and returns false for null or any other text. For
        // example, "TRUE" gives SUBMITED, while "false", "yes" or null give UNKNOWN.
        if (Boolean.parseBoolean(submitSuccess)) {
            EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(
                    paymentInfos,
                    PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "AbstractOverseaPayImpl_1", "ebg-aqap-proxy"),
                    "",
                    ResManager.loadKDString("文件上传至SFTP成功。", "AbstractOverseaPayImpl_3", "ebg-aqap-proxy")
            );
        } else {
            EBGBusinessUtils.setPaymentStateWithoutBatchSizeCheck(
                    paymentInfos,
                    PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "AbstractOverseaPayImpl_2", "ebg-aqap-proxy"),
                    "",
                    ResManager.loadKDString("文件上传至SFTP失败，请确认付款结果。", "AbstractOverseaPayImpl_4", "ebg-aqap-proxy")
            );
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Uploads one local file using the client selected by bank parameter. A false result is
     * returned without logging here, so callers decide how to treat it.
     */
    private boolean sendPayFileToBank(String plainFilePath) {
        logger.info("开始上传支付文件：" + plainFilePath);
        String useSSHD = RequestContextUtils.getBankParameterValue("sftp_is_use_sshd");
        boolean uploadSuccess;
        // Only a case-insensitive "true" selects the SSHD client. A missing parameter or any other
        // value falls back to OverseaSFTPUtils.
        if ("true".equalsIgnoreCase(useSSHD)) {
            uploadSuccess = SSHDSftpUtil.getInstance().upload(plainFilePath);
        } else {
            uploadSuccess = OverseaSFTPUtils.getInstance().upload(plainFilePath);
        }
        if (uploadSuccess) {
            logger.info("成功-上传支付文件。");
        }
        return uploadSuccess;
    }

    /**
     * Returns the path of the file to upload: the PGP output when is_need_pgp is "true" (any
     * case), otherwise a UTF-8 plain file in the pay-file directory.
     */
    protected String writePayFile(String payMsg, String payFileName) throws Exception {
        // The plain message is always recorded in the repository first, whatever the encryption
        // setting.
        saveFileContent(payMsg, payFileName);
        String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
        if ("true".equalsIgnoreCase(needPgp)) {
            return encryPgpFile(payMsg, payFileName);
        } else {
            EBContext context = EBContext.getContext();
            String paymentFileDir = OverseaFileStorageUtil.getOverseaPayFilePath(context.getBankVersionID());
            String filePath = paymentFileDir + File.separator + payFileName;
            logger.info("开始生成原始支付文件：" + filePath);
            FileContentWriterUtil.writeUTF8FileContent(filePath, payMsg);
            logger.info("成功-生成原始支付文件");
            return filePath;
        }
    }

    /**
     * Persists the unencrypted pay message as a PAY-type BankFile tagged with the customer, bank
     * version, account and current time. Every error, including a missing account in the context,
     * is logged and swallowed, so storage problems never stop the payment.
     */
    private void saveFileContent(String payMsg, String payFileName) {
        try {
            BankFile bankFile = new BankFile();
            bankFile.setFileName(payFileName);
            bankFile.setFileType(BankFileTypeEnum.PAY.getName());
            bankFile.setTransDate(LocalDate.now());
            bankFile.setFileContent(payMsg);
            bankFile.setCustomID(EBContext.getContext().getCustomID());
            bankFile.setBankVersionId(EBContext.getContext().getBankVersionID());
            bankFile.setAccNo(EBContext.getContext().getBankAcnt().getAccNo());
            bankFile.setCreateTime(LocalDateTime.now());
            BankFileRepository bankFileRepository = SpringContextUtil.getBean(BankFileRepository.class);
            bankFileRepository.save(bankFile);
        } catch (Throwable e) {
            logger.error("付款原始文件入库异常,忽略", e);
        }
    }

    /**
     * Must return the name the bank expects for the uploaded payment file. The same name is used
     * for the plain copy, the encrypted output and the control-file hook.
     */
    protected abstract String getPayFileName(BankPayRequest payRequest);

    /**
     * Overriding hook for banks that need a trigger file. A null or empty return means no control
     * file.
     */
    protected String getCtlFileName(BankPayRequest payRequest, String payFileName) {
        return null;
    }

    /**
     * Creates an empty file with the given name in the pay-file directory, creating the directory
     * if needed, and returns its full path for upload.
     */
    protected String writeZeroByteCtlFile(String ctlFileName) {
        EBContext context = EBContext.getContext();
        String paymentFileDir = OverseaFileStorageUtil.getOverseaPayFilePath(context.getBankVersionID());
        File dir = FileCommonUtils.getFileByPath(paymentFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String ctlPath = paymentFileDir + File.separator + ctlFileName;
        logger.info("开始生成0字节控制文件：" + ctlPath);
        FileContentWriterUtil.writeFileContent(ctlPath, new byte[0]);
        logger.info("成功-生成0字节控制文件。");
        return ctlPath;
    }

    /**
     * Writes the plain message to "origin_<name>" in the ignore directory and optionally zips it
     * to "zip_<name>". It then encrypts with the bank's public key and signs with the customer's
     * private key into the pay-file directory. Finally it moves the intermediate files into a
     * backup directory so only the encrypted file stays for upload.
     */
    protected String encryPgpFile(String payMsg, String payFileName) throws Exception {
        String paymentFileDir = this.getPayFilePath();
        String pgpPublicKey = GetKeyStoreHelper.getPgpPublicKey("bank_pgp_public_key");
        String pgpPrivateKey = GetKeyStoreHelper.getPgpPrivateKey("custom_pgp_private_key");
        // The private-key passphrase comes from the custom_pgp_private_key_ciper bank parameter
        // and is used to unlock the secret key read above.
        char[] password = RequestContextUtils.getBankParameterValue("custom_pgp_private_key_ciper").toCharArray();
        PgpHelper pgp = PgpHelper.getInstance();
        SDKSecretKey secretKey = pgp.readSecretKey(IOUtils.toInputStream(pgpPrivateKey, RequestContextUtils.getCharset()));
        SDKPrivateKey prKey = pgp.findSecretKey(secretKey, password);
        SDKPublicKey puKey = pgp.readPublicKey(IOUtils.toInputStream(pgpPublicKey, RequestContextUtils.getCharset()));
        EBContext context = EBContext.getContext();
        String dir = OverseaFileStorageUtil.getOverseaIgnoreFilePath(context.getBankVersionID());
        File file = FileCommonUtils.getFileByPath(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The plain copy lives in a separate directory from the encrypted output, so the upload
        // directory never holds the unencrypted content.
        String originPath = dir + File.separator + "origin_" + payFileName;
        File originFile = FileCommonUtils.getFileByPath(originPath);
        if (!originFile.exists()) {
            boolean newFile = originFile.createNewFile();
            logger.info("createNewFile:{}", newFile);
        }
        String filePath = paymentFileDir + File.separator + payFileName;
        logger.info("开始生成原始支付文件：" + originPath);
        FileContentWriterUtil.writeUTF8FileContent(originPath, payMsg);
        logger.info("生成原始支付文件成功。");
        String pgpSourcePath = originPath;
        String zipPath = null;
        // When zipping is enabled, the zip archive replaces the plain file as the encryption
        // input.
        if (needZipBeforePgp()) {
            String zipEntryName = getZipEntryName(payFileName);
            zipPath = dir + File.separator + "zip_" + payFileName;
            logger.info("开始将原始支付文件压缩为ZIP：" + zipPath + "，内部条目：" + zipEntryName);
            ZipUtil.zipSingleFile(zipPath, zipEntryName, FileCommonUtils.getFileByPath(originPath));
            logger.info("压缩ZIP成功。");
            pgpSourcePath = zipPath;
        }
        logger.info("开始加密支付文件：" + filePath);
        // Both streams are closed by try-with-resources even if encryption throws. The exception
        // then propagates to doBiz as a packing failure.
        try (FileOutputStream fileOutputStream = new FileOutputStream(FileCommonUtils.getFileByPath(filePath));
             FileInputStream fileInputStream = new FileInputStream(FileCommonUtils.getFileByPath(pgpSourcePath))) {
            pgp.encryptAndSign(fileOutputStream, fileInputStream, puKey, prKey);
        }
        logger.info("生成加密支付文件成功。");
        // The backups happen only after a successful encryption, so a failed run leaves the
        // intermediate files in place.
        bakPayFile(originPath);
        if (zipPath != null) {
            bakPayFile(zipPath);
        }
        return filePath;
    }

    /**
     * Hook for banks that expect a zipped payload inside the PGP file. The default encrypts the
     * plain file directly.
     */
    protected boolean needZipBeforePgp() {
        return false;
    }

    /**
     * Derives the file name inside the zip from the pay-file name. For example, "PAY01.zip.pgp"
     * becomes "PAY01.txt", "PAY01.pgp" becomes "PAY01", and "PAY01.csv" becomes "PAY01.csv.txt".
     */
    protected String getZipEntryName(String payFileName) {
        if (payFileName.endsWith(".zip.pgp")) {
            return payFileName.substring(0, payFileName.length() - ".zip.pgp".length()) + ".txt";
        } else if (payFileName.endsWith(".pgp")) {
            return payFileName.substring(0, payFileName.length() - ".pgp".length());
        }
        return payFileName + ".txt";
    }

    private void bakPayFile(String plainFilePath) throws Exception {
        logger.info("开始备份文件：" + plainFilePath);
        bakFile(FileCommonUtils.getFileByPath(plainFilePath));
        logger.info("成功-备份文件");
    }

    /**
     * Moves a file into a sibling directory named after its parent plus "_bak", for example from
     * /x/ignore/origin_a into /x/ignore_bak/origin_a. A file that does not exist counts as
     * success.
     */
    private boolean bakFile(File file) {
        if (!file.exists()) {
            return true;
        }
        File dir = file.getParentFile();
        File destDir = FileCommonUtils.getFileByPath(dir.getParentFile() + File.separator + dir.getName() + "_bak");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = FileCommonUtils.getFileByPath(destDir.getAbsolutePath(), file.getName());
        int index = 1;
        // Existing backups are never overwritten. The first clash becomes "name-1", then "name-2",
        // and so on until a free name is found.
        while (destFile.exists()) {
            destFile = FileCommonUtils.getFileByPath(destDir.getAbsolutePath(), file.getName() + "-" + index);
            index++;
        }
        // Returns the rename result, which bakPayFile does not check, so a failed move leaves the
        // file where it was without an error.
        return file.renameTo(destFile);
    }

    private String getPayFilePath() {
        EBContext context = EBContext.getContext();
        String paymentFileDir = OverseaFileStorageUtil.getOverseaPayFilePath(context.getBankVersionID());
        return paymentFileDir + File.separator;
    }

    /**
     * Runs no checks by default. Subclasses can override it to validate a request.
     */
    public void preCheckInterface(BankPayRequest request) {

    }

    /**
     * Same move-and-rename logic as bakFile(File), except the backup directory is the given path
     * plus "_bak" rather than one derived from the file's parent.
     */
    private boolean bakFile(String bakDir, File file) {
        if (!file.exists()) {
            return true;
        }
        File destDir = FileCommonUtils.getFileByPath(bakDir + "_bak");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = FileCommonUtils.getFileByPath(destDir.getAbsolutePath(), file.getName());
        int index = 1;
        while (destFile.exists()) {
            destFile = FileCommonUtils.getFileByPath(destDir.getAbsolutePath(), file.getName() + "-" + index);
            index++;
        }
        return file.renameTo(destFile);
    }
}
