/*
 * Orders scanned bank files by their last-modified time, oldest first, so files are handled in the
 * order the bank delivered them.
 */
package kd.ebg.aqap.proxy.oversea;

import java.io.File;
import java.util.Comparator;

public class CompratorByLastModified {

    public static final Comparator<File> File_LastModified_Asc_Comprator = Comparator.comparingLong(File::lastModified);

    private CompratorByLastModified() {
    }
}
