/*
 * Stand-in for the gateway platform (host): files by path.
 */
package kd.ebg.egf.common.utils.file;

import java.io.File;

public class FileCommonUtils {

    public static File getFileByPath(String path) {
        return new File(path);
    }

    public static File getFileByPath(String parent, String child) {
        return new File(parent, child);
    }
}
