/*
 * Builds and creates the local directories for overseas bank files, of the form
 * <user.dir>/oversea/<customID>/<bankVersionID>/<kind>, where customID comes from the current
 * EBContext. It also moves files to a directory, appending a numbered suffix on name clashes. It
 * lists a directory's files, keeps only those judged fully received, and orders them by
 * last-modified time.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.proxy.oversea.CompratorByLastModified;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

public class OverseaFileStorageUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OverseaFileStorageUtil.class);

    /**
     * Every getter below calls getStorageRootPath and getPath, so each call makes the directories
     * exist before returning.
     */
    public static String getOverseaPayFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "pay", bankVersionID);
    }

    public static String getMT940FilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "mt940", bankVersionID);
    }

    public static String getMT942FilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "mt942", bankVersionID);
    }

    public static String getXmlAckFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "xmlack", bankVersionID);
    }

    public static String getMT940BakFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "mt940_bak", bankVersionID);
    }

    public static String getMT942BakFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "mt942_bak", bankVersionID);
    }

    public static String getXmlAckBakFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "xmlack_bak", bankVersionID);
    }

    public static String getDownloadFileTempPath(String bankVersionID) {
        return getPath(getStorageRootPath(), "temp", bankVersionID);
    }

    public static String getOriginalFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "original", bankVersionID);
    }

    public static String getOverseaIgnoreFilePath(String bankVersionID) {
        return getPath(getStorageRootPath(), "ignore", bankVersionID);
    }

    public static String getOverseaAttachmentPath(String bankVersionID) {
        return getPath(getStorageRootPath(), "attachment", bankVersionID);
    }

    public static String getStorageRootPath() {
        // An EBContext with a customID must be set for the calling thread; it decides which
        // customer's tree is used.
        EBContext context = EBContext.getContext();
        String customID = context.getCustomID();
        String storageRootPath = System.getProperty("user.dir");
        checkAndCreatePath(storageRootPath + File.separator + "oversea" + File.separator + customID);
        return storageRootPath + File.separator + "oversea" + File.separator + customID;
    }

    /**
     * For root "/app/oversea/C1", path "mt940" and bankVersionID "V1" the result is
     * "/app/oversea/C1/V1/mt940".
     */
    private static String getPath(String rootPath, String path, String bankVersionID) {
        StringBuilder sb = new StringBuilder();
        sb.append(rootPath)
                .append(File.separator)
                .append(bankVersionID)
                .append(File.separator)
                .append(path);
        String fixedPath = sb.toString();
        checkAndCreatePath(fixedPath);
        return fixedPath;
    }

    private static void checkAndCreatePath(String path) {
        File file = FileCommonUtils.getFileByPath(path);
        if (!file.exists()) {
            try {
                // The catch converts only exceptions thrown by mkdirs, such as a
                // SecurityException, into a service exception; a false return is not checked.
                file.mkdirs();
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("创建路径: %s发生异常。", "OverseaFileStorageUtil_2", "ebg-aqap-proxy"), path), e);
            }
        }
    }

    /**
     * 剪切文件到目标目录，目标文件已存在时在文件名后追加序号
     *
     * @param file 待剪切文件
     * @param destPath 目标目录
     * @return 源文件不存在或剪切成功返回true
     */
    public static boolean cutFile(File file, String destPath) {
        // A missing source counts as success, so repeated moves of the same file do not fail.
        if (!file.exists()) {
            return true;
        }
        File destDir = FileCommonUtils.getFileByPath(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = FileCommonUtils.getFileByPath(destPath, file.getName());
        // The suffix is added after the full name, e.g. "a.txt", then "a.txt-1", "a.txt-2" until a
        // free name is found.
        int index = 1;
        while (destFile.exists()) {
            destFile = FileCommonUtils.getFileByPath(destPath, file.getName() + "-" + index);
            index++;
        }
        // renameTo returns false instead of throwing when the move fails, for example across file
        // systems.
        return file.renameTo(destFile);
    }

    /**
     * 扫描目录下的文件，过滤掉未传输完成的文件，并按最后修改时间升序排列
     *
     * @param dir 待扫描目录
     * @return 已传输完成的文件列表
     */
    public static List<File> scanFiles(File dir) {
        List<File> list = new LinkedList<File>();
        // listFiles returns null when dir is not a readable directory, and an empty list is
        // returned then.
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Entries judged incomplete are left in place and logged, so a later scan picks
                // them up.
                if (!isFileCompleted(file)) {
                    logger.info("文件'" + file.getAbsolutePath() + "'未接收完成，等待下次处理");
                    continue;
                }
                list.add(file);
            }

            // Sorting uses the shared comparator from CompratorByLastModified, applied only when
            // the directory had entries.
            list.sort(CompratorByLastModified.File_LastModified_Asc_Comprator);
        }
        return list;
    }

    /**
     * 检测文件是否传输完成，通过将文件重命名为自身来判断，重命名成功则认为接收完成。
     *
     * @param file 待检验文件
     * @return 重命名成功返回true
     */
    public static boolean isFileCompleted(File file) {
        // Renaming a file to its own name is used as a probe, relying on the platform refusing the
        // rename while a writer still holds the file.
        return file.renameTo(file);
    }
}
