/*
 * Writes small input files into a JUnit temp folder, hands them to production code, and compares
 * what comes back as text. One test parses through ExampleMT940Handler, and the other backs up
 * through OverseaFileStorageUtil.cutFile. Neither test needs the bank context or the SFTP server.
 */
package kd.ebg.aqap.proxy.oversea;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import kd.ebg.aqap.proxy.example.ExampleMT940Handler;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file rules the runs rest on: a SWIFT file splits into its messages and fields, and a backup
 * never overwrites an earlier file of the same name.
 */
class OverseaFileRulesTest {

    @TempDir
    Path tmp;

    @Test
    void swiftFileSplitsIntoMessagesAndTaggedFields() throws Exception {
        // Two {4: blocks, each closed by "-}"; only the first has the {1: and {2: header blocks,
        // and its :86: value runs onto a line that has no tag.
        Path file = Files.write(tmp.resolve("MT940_1.txt"), ("{1:F01X}{2:O940}{4:\n:20:A\n:86:first line\nsecond line\n-}\n"
                + "{4:\n:20:B\n:61:2501020102C1,NTRFREF\n-}\n").getBytes(UTF_8));
        List<SwiftTextBlock> blocks = new ExampleMT940Handler().readFileContentAsString(file.toFile());
        assertEquals(2, blocks.size());
        // The untagged line joins the 86 value after a newline, and the header blocks add no
        // fields.
        assertEquals("[20=A, 86=first line\nsecond line]", blocks.get(0).getFields().toString());
        // The 61 value is kept whole, commas included, and is not split into subfields.
        assertEquals("[20=B, 61=2501020102C1,NTRFREF]", blocks.get(1).getFields().toString());
    }

    @Test
    void backupNumbersASecondFileOfTheSameName() throws Exception {
        String bak = tmp.resolve("bak").toString();
        // Each pass writes a.txt again with new content and cuts it into the same backup folder.
        for (String content : new String[] {"first", "second"}) {
            File file = Files.write(tmp.resolve("a.txt"), content.getBytes(UTF_8)).toFile();
            OverseaFileStorageUtil.cutFile(file, bak);
        }
        String[] names = new File(bak).list();
        Arrays.sort(names);
        // The second file takes the "-1" suffix, so the earlier backup keeps its name.
        assertArrayEquals(new String[] {"a.txt", "a.txt-1"}, names);
        assertEquals("first", new String(Files.readAllBytes(tmp.resolve("bak/a.txt")), UTF_8));
    }
}
