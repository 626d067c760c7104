/*
 * Writes text or bytes to a local file, creating its parent directories and replacing what the file
 * held. An IO failure becomes a service exception, so callers need not declare it.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

import org.apache.commons.io.FileUtils;

public class FileContentWriterUtil {

    public static void writeUTF8FileContent(String filePath, String content) {
        writeFileContent(filePath, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeFileContent(String filePath, byte[] content) {
        try {
            FileUtils.writeByteArrayToFile(FileCommonUtils.getFileByPath(filePath), content);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("写入文件: %s发生异常。", "FileContentWriterUtil_0", "ebg-aqap-proxy"), filePath), e);
        }
    }
}
