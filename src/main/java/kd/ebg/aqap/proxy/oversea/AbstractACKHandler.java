/*
 * Processes bank acknowledgement files found in the configured ACK directory. A binary PGP file is
 * first converted to an armored copy. The raw content, and optionally the decrypted content, is
 * stored in the database. The decrypted file then goes to the subclass's processFile, and the
 * payment results it returns update stored payments. Handled files are moved to a backup
 * directory. Their names, plus everything in the temporary download directory, are passed to
 * deleteSFTPFile when the run ends. preTask and afterTask bracket every run, including runs that
 * find no files or fail.
 */
package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.util.Assert;
import kd.ebg.aqap.common.constant.BankFileTypeEnum;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

import org.apache.commons.io.FileUtils;

public abstract class AbstractACKHandler extends AbstractOverseaHandler {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractACKHandler.class);

    protected abstract List<PaymentInfo> processFile(File file);

    @Override
    public abstract boolean isNeedToProcessFile(String fileName);

    @Override
    public void run() {
        // Names of files to remove from the SFTP server. Handled ACK files are added during the
        // loop, and the temp download directory listing is added in the finally block.
        List<String> parseFiles = new ArrayList<>(16);
        try {
            preTask();
            logger.infoIndex("开始处理银行ACK文件");
            EBContext context = EBContext.getContext();
            Assert.notNull(context, "EBContext not init");
            // The scan directory comes from the handler's own context, while the backup path
            // further down uses the thread's EBContext read just above.
            String xmlAckFilePath = OverseaFileStorageUtil.getXmlAckFilePath(super.context.getBankVersionID());
            List<File> files = OverseaFileStorageUtil.scanFiles(FileCommonUtils.getFileByPath(xmlAckFilePath));
            if (CollectionUtil.isEmpty(files)) {
                logger.info("扫描ack文件目录{}获取到文件数量为0,本次不处理", xmlAckFilePath);
                // Returning here still runs the finally block, so temp download files are still
                // removed from SFTP and afterTask still runs.
                return;
            }
            logger.info("扫描ack文件目录{}获取到文件数量：{}", xmlAckFilePath, files.size());
            files.forEach(file -> {
                File newFile = null;
                //加密文件
                File srcFile = new File(file.getParent() + File.separator + "Armor_" + file.getName());
                try {
                    //判断文件是否为二进制格式，是的话进行转换
                    boolean isBinaryPGP = isBinaryPGP(file);
                    if (isBinaryPGP) {
                        convertBinaryToArmor(file, srcFile);
                    }
                    // Raw content is stored before decrypting, so the encrypted file is kept in
                    // the database even when decryption then fails.
                    saveFileContentToDB(FileUtils.readFileToString(srcFile.exists() ? srcFile : file, RequestContextUtils.getCharset()), srcFile.exists() ? srcFile.getName() : file.getName(), BankFileTypeEnum.ACK.getName());
                    newFile = handleDecryFile(srcFile.exists() ? srcFile : file);

                    //读取需要pgp参数
                    String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
                    if (Boolean.parseBoolean(needPgp)) {
                        //保存解密后的数据
                        String newName = newFile.getName();
                        newName = decryption_prefix + newName;
                        saveFileContentToDB(FileUtils.readFileToString(newFile, RequestContextUtils.getCharset()), newName, BankFileTypeEnum.ACK.getName());
                    }
                } catch (Exception e1) {
                    logger.error("解密文件" + file.getName() + "异常", e1);
                } finally {
                    //删除转换生成的Armor文件
                    if (srcFile != null && srcFile.exists()) {
                        srcFile.delete();
                    }
                }
                // If conversion, storage or decryption threw, newFile stays null, so the original
                // is not processed, not backed up and not listed for SFTP deletion, and it remains
                // for the next run.
                if (newFile != null && newFile.exists()) {
                    //处理解密文件
                    List<PaymentInfo> paymentInfos = processFile(newFile);
                    if (CollectionUtil.isNotEmpty(paymentInfos)) {
                        OverseaDBHelper.updatePayInfos(paymentInfos);
                    }
                    logger.info("银行的付款应答报告：文件名=" + file.getName());
                    OverseaFileStorageUtil.cutFile(file, OverseaFileStorageUtil
                            .getXmlAckBakFilePath(context.getBankVersionID()));
                    logger.info("备份付款应答报告成功:" + file.getName());
                    parseFiles.add(file.getName());
                }
            });
        }catch (Exception e){
            logger.error("银行的ACK文件处理异常",e);
            // Rethrown after logging so the caller sees the failure; the finally block still
            // cleans up.
            throw e;
        } finally {
            //临时下载目录中的文件一并从SFTP删除
            String downloadFileTempPath = OverseaFileStorageUtil.getDownloadFileTempPath(EBContext.getContext().getBankVersionID());
            File tempFile = FileCommonUtils.getFileByPath(downloadFileTempPath);
            File[] downloadFiles = tempFile.listFiles();
            if (downloadFiles != null) {
                for (File f : downloadFiles) {
                    if (f.isFile()) {
                        parseFiles.add(f.getName());
                    }
                }
            }
            deleteSFTPFile(parseFiles);
            afterTask();
        }
    }

}
