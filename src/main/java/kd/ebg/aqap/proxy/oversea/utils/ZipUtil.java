/*
 * Packs a single source file into a new ZIP archive under a given entry name, using the default
 * deflate level. Streams are closed by try-with-resources, so the archive is finished before the
 * success message is logged.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

/**
 * ZIP 压缩工具类
 */
public class ZipUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ZipUtil.class);
    /**
     * Size of the chunk used to copy the source file into the ZIP stream.
     */
    private static final int BUFFER_SIZE = 8192;

    private ZipUtil() {
    }

    /**
     * 将单个文件压缩成 ZIP 文件
     *
     * @param zipFilePath ZIP 文件路径
     * @param entryName   ZIP 内条目名称
     * @param sourceFile  源文件
     * @throws IOException IO 异常
     */
    public static void zipSingleFile(String zipFilePath, String entryName, File sourceFile) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(FileCommonUtils.getFileByPath(zipFilePath));
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
            // Default compression is a balance between speed and size. The DEFLATED method needs
            // no precomputed sizes or CRC for the entry.
            zipOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipOutputStream.putNextEntry(zipEntry);
            try (FileInputStream fileInputStream = new FileInputStream(sourceFile)) {
                byte[] bytes = new byte[BUFFER_SIZE];
                int len;
                // The loop stops when read returns -1 at end of file. Each chunk writes only len
                // bytes, so the last, partial buffer is not padded.
                while ((len = fileInputStream.read(bytes)) > 0) {
                    zipOutputStream.write(bytes, 0, len);
                }
            }
            // The entry is closed before the outer resources. Closing the ZipOutputStream then
            // writes the archive's central directory.
            zipOutputStream.closeEntry();
        }
        logger.info("成功生成ZIP文件：" + zipFilePath + "，内部条目：" + entryName);
    }
}
