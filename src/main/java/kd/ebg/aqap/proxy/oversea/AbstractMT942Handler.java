/*
 * Scans this bank version's intraday statement directory and handles each MT942 or CAMT052 file in
 * turn. Each file's raw content is stored in the bank-file table, the file is PGP-decrypted when
 * the bank parameter asks for it, and the result goes to the subclass's processFile, which fills
 * detail, payment and balance lists that OverseaDBHelper then writes. Each processed source file
 * is moved to the backup directory, and its name is kept so the remote SFTP copy is deleted at the
 * end. preTask must run first because every later step reads the EBContext it installs, and
 * afterTask always runs last.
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

public abstract class AbstractMT942Handler extends AbstractOverseaHandler {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractMT942Handler.class);


    /**
     * MT942或CAMT052文件处理
     */
    protected abstract void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList, List<OverseaBalance> balanceInfoList);


    /**
     * 控制文件是否需要备份
     * @param file MT942或者CAMT052文件
     * @return 是否备份文件
     */
    protected boolean shouldBackupFile(File file) {
        // The default backs up every file; an override returning false leaves the file where it
        // was scanned and keeps its name out of the SFTP deletion list.
        return true;
    }

    /**
     * 扫描并处理MT942/CAMT052文件
     */
    @Override
    public void run() {
        // Holds only the names of files already processed and backed up, so the finally block
        // never deletes a remote file whose data was not stored.
        List<String> parseFiles = new ArrayList<>(16);
        try {
            preTask();
            logger.infoIndex("开始处理银行日间对账单文件");
            EBContext context = EBContext.getContext();
            // The context is the one preTask just set; failing here stops before any file is
            // touched.
            Assert.notNull(context, "EBContext not init");
            String mt942FilePath = OverseaFileStorageUtil
                    .getMT942FilePath(context.getBankVersionID());

            List<File> files = OverseaFileStorageUtil.scanFiles(FileCommonUtils.getFileByPath(mt942FilePath));
            // On an empty scan the finally block still runs, deleting nothing remotely and tearing
            // down the context.
            if (CollectionUtil.isEmpty(files)) {
                logger.info("扫描银行MT942/CAMT052文件目录{}获取到文件数量为0,本次不处理", mt942FilePath);
                return;
            }
            logger.info("扫描银行MT942/CAMT052文件目录{}获取到文件数量：{}", mt942FilePath, files.size());

            files.forEach(file -> {
                File newFile = null;
                // Temporary sibling path, e.g. /dir/A.pgp gives /dir/Armor_A.pgp; it exists only
                // if the binary conversion wrote it, and the finally below deletes it so it never
                // outlives one file.
                File srcFile = new File(file.getParent() + File.separator + "Armor_" + file.getName());
                try {
                    String fileType = BankFileTypeEnum.MT942.getName();
                    // The type defaults to MT942; upper-casing with a fixed locale makes the match
                    // case-insensitive, e.g. "bank_camt52_x.xml" becomes CAMT052.
                    String fileName = file.getName().toUpperCase(Locale.ENGLISH);
                    if (fileName.contains("CAMT052") || fileName.contains("CAMT52")) {
                        fileType = BankFileTypeEnum.CAMT052.getName();
                    }

                    boolean isBinaryPGP = isBinaryPGP(file);
                    if (isBinaryPGP) {
                        convertBinaryToArmor(file, srcFile);
                    }

                    // Raw (armored or original) content is saved before decryption, so it is
                    // recorded even if decryption then fails.
                    saveFileContentToDB(FileUtils.readFileToString(srcFile.exists() ? srcFile : file, RequestContextUtils.getCharset()),
                            srcFile.exists() ? srcFile.getName() : file.getName(), fileType);

                    newFile = handleDecryFile(srcFile.exists() ? srcFile : file);

                    String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
                    // Decrypted text is stored as a second row, e.g. "decryption_A.txt".
                    if (Boolean.parseBoolean(needPgp)) {
                        String newName = newFile.getName();
                        newName = this.decryption_prefix + newName;
                        saveFileContentToDB(FileUtils.readFileToString(newFile, RequestContextUtils.getCharset()), newName, fileType);
                    }
                } catch (Exception fileException) {
                    logger.error("解密文件" + file.getName() + "异常", fileException);
                } finally {
                    if (srcFile != null && srcFile.exists()) {
                        srcFile.delete();
                    }
                }
                // Parsing and DB updates sit outside the per-file try, so an exception here stops
                // the remaining files and reaches the outer catch.
                if (newFile != null && newFile.exists()) {
                    List<OverseaDetail> detailInfoList = new ArrayList<>(16);
                    List<PaymentInfo> payInfoList = new ArrayList<>(16);
                    List<OverseaBalance> balanceInfoList = new ArrayList<>(16);
                    processFile(newFile, detailInfoList, payInfoList, balanceInfoList);
                    logger.info("银行的明细报告：文件名=" + file.getName() + ",明细记录条数=" + detailInfoList.size());
                    OverseaDBHelper.updateDetailAndPayStateAndBalanceFromMT942(detailInfoList, payInfoList, balanceInfoList);
                    /*
                    控制是否备份文件
                     */
                    if (shouldBackupFile(file)) {
                        // The original scanned file is moved, not the decrypted copy.
                        OverseaFileStorageUtil.cutFile(file, OverseaFileStorageUtil.getMT942BakFilePath(context.getBankVersionID()));
                        logger.info("备份银行的MT942/CAMT052明细报告成功：" + file.getName());
                        parseFiles.add(file.getName());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("银行的MT942/CAMT052文件处理异常", e);
            // Rethrown after logging; the finally block still removes remote copies of files
            // already backed up.
            throw e;
        } finally {
            deleteSFTPFile(parseFiles);
            afterTask();
        }
    }

}
