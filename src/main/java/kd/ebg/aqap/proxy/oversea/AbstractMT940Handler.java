/*
 * Scans the bank version's MT940/CAMT053 directory and handles each file in turn. It stores the
 * raw content, converted to Armor form first if the file is binary PGP. It then decrypts the file,
 * stores the decrypted text when PGP is enabled, and passes the result to the subclass's
 * processFile. Finally it saves the collected details, payments and balances and moves the
 * original file to the backup directory. preTask runs first. deleteSFTPFile and afterTask always
 * run last, and deleteSFTPFile gets the names of the files that were backed up.
 */
package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.util.Assert;
import kd.ebg.aqap.common.constant.BankFileTypeEnum;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;
import kd.ebg.aqap.proxy.oversea.utils.OverseaDBHelper;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

import org.apache.commons.io.FileUtils;

/**
 * MT940/CAMT053对账单文件处理handler
 */
public abstract class AbstractMT940Handler extends AbstractOverseaHandler {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractMT940Handler.class);

    protected abstract void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList);

    /**
     * Returns true by default. Returning false keeps the file where it is and leaves its name out
     * of the list given to deleteSFTPFile.
     */
    protected boolean shouldBackupFile(File file) {
        return true;
    }

    @Override
    public void run() {
        List<String> parseFiles = new ArrayList<>(16);
        try {
            preTask();
            logger.infoIndex("开始处理银行日终对账单文件");
            EBContext context = EBContext.getContext();
            Assert.notNull(context, "EBContext not init");
            String mt940FilePath = OverseaFileStorageUtil.getMT940FilePath(context.getBankVersionID());
            List<File> files = OverseaFileStorageUtil.scanFiles(FileCommonUtils.getFileByPath(mt940FilePath));
            if (CollectionUtil.isEmpty(files)) {
                logger.info("扫描MT940/CAMT053文件目录{}获取到文件数量为0,本次不处理", mt940FilePath);
                return;
            }
            logger.info("扫描MT940/CAMT053文件目录{}获取到文件数量：{}", mt940FilePath, files.size());

            files.forEach(file -> {
                //若上送银行密文文件，则在进行解密之前需要将文件入库进行存储
                File newFile = null;
                // Path for the Armor copy, placed beside the source. Whether it exists decides
                // which file is stored and decrypted below, and the finally block deletes it.
                File srcFile = new File(file.getParent() + File.separator + "Armor_" + file.getName());
                try {
                    String fileType = BankFileTypeEnum.MT940.getName();
                    String fileName = file.getName().toUpperCase(Locale.ENGLISH);
                    // The match ignores case; any other name is typed MT940.
                    if (fileName.contains("CAMT053") || fileName.contains("CAMT53")) {
                        fileType = BankFileTypeEnum.CAMT053.getName();
                    }
                    // 判断是否是2进制文件
                    boolean isBinaryPGP = isBinaryPGP(file);
                    if (isBinaryPGP) {
                        //需要将Binary转为Armor格式
                        convertBinaryToArmor(file, srcFile);
                    }
                    // The content is stored before decryption, under the Armor copy's name when
                    // that copy exists.
                    saveFileContentToDB(FileUtils.readFileToString(srcFile.exists() ? srcFile : file, RequestContextUtils.getCharset()), srcFile.exists() ? srcFile.getName() : file.getName(), fileType);
                    newFile = handleDecryFile(srcFile.exists() ? srcFile : file);
                    String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
                    // The decrypted copy is stored, with a "decryption_" prefix, only when the
                    // is_need_pgp bank parameter parses as true.
                    if (Boolean.parseBoolean(needPgp)) {
                        //将解密后的文件保存到数据库
                        String newName = newFile.getName();
                        newName = decryption_prefix + newName;
                        saveFileContentToDB(FileUtils.readFileToString(newFile, RequestContextUtils.getCharset()), newName, fileType);

                    }
                } catch (Exception e1) {
                    logger.error("解密文件" + file.getName() + "异常", e1);
                } finally {
                    if (srcFile != null && srcFile.exists()) {
                        srcFile.delete();
                    }
                }
                // If decryption failed or produced no file, the file is neither processed nor
                // backed up in this run.
                if (newFile != null && newFile.exists()) {

                    List<OverseaDetail> detailInfoList = new ArrayList<>(16);
                    List<PaymentInfo> payInfoList = new ArrayList<>(16);
                    List<OverseaBalance> balanceInfoList = new ArrayList<>(16);

                    // 处理文件，存入余额，明细，
                    processFile(newFile, detailInfoList, payInfoList, balanceInfoList);

                    logger.info("银行的明细报告：文件名=" + file.getName() + ",明细记录条数=" + detailInfoList.size());
                    // Saves everything processFile gathered for this one file before the file is
                    // moved.
                    OverseaDBHelper.updateDetailAndPayStateAndBalanceFromMT940(detailInfoList, payInfoList, balanceInfoList);
                    if (shouldBackupFile(file)) {
                        OverseaFileStorageUtil.cutFile(file, OverseaFileStorageUtil.getMT940BakFilePath(context.getBankVersionID()));
                        logger.info("备份银行的MT940/CAMT053明细报告成功：" + file.getName());
                        parseFiles.add(file.getName());
                    }

                }
            });
        } catch (Exception e) {
            logger.error("银行的MT940/CAMT053文件处理异常", e);
            // The error is rethrown after logging; the finally block still runs cleanup and
            // afterTask.
            throw e;
        } finally {
            deleteSFTPFile(parseFiles);
            afterTask();
        }

    }

}
