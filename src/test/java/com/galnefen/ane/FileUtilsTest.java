/*
 * Tests two FileUtils helpers on files under the activity's files directory. deleteTitle should
 * remove one title's folder and its line in booklist.xml, chosen by product id. unZipFile should
 * extract an archive and create the folders that a nested entry needs.
 */
package com.galnefen.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnefen.ane.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilsTest extends HostTestBase {

    @Test
    public void deleteTitleRemovesOnlyThatTitlesLineAndFolder() throws Exception {
        // CONTENT_DIRECTORY is a static field, so this setting stays in force for any code that
        // runs later in the same process.
        AppGlobals.CONTENT_DIRECTORY = host.activity.getFilesDir().getPath();
        File index = new File(AppGlobals.CONTENT_DIRECTORY, "booklist.xml");
        // The second line is kept, tab included, so the remaining lines can be compared exactly.
        String second = "\t<title productid=\"A-2\" name=\"Two\" folder=\"two\" />";
        Files.write(index.toPath(), Arrays.asList("<list>", "\t<title productid=\"A-1\" name=\"One\" folder=\"one\" />", second, "</list>"));
        File one = new File(AppGlobals.CONTENT_DIRECTORY, "one"), two = new File(AppGlobals.CONTENT_DIRECTORY, "two");
        // mkdir returns false if a folder already exists, so this check fails early on leftover
        // folders.
        assertTrue(one.mkdir() && two.mkdir());

        FileUtils.deleteTitle("A-1");
        assertFalse(one.exists());
        assertTrue(two.exists());
        assertEquals(Arrays.asList("<list>", second, "</list>"), Files.readAllLines(index.toPath()));
    }

    @Test
    public void unZipFileCreatesTheFoldersOfNestedEntries() throws Exception {
        File zip = new File(host.activity.getFilesDir(), "content.zip");
        // Closing the stream writes the zip's central directory, and unZipFile needs that before
        // it can read the archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/one/a.txt"));
            out.write("page".getBytes());
        }
        File dest = new File(host.activity.getFilesDir(), "out");
        // The archive has no directory entries, so unZipFile itself must create the folders pages
        // and one.
        assertTrue(FileUtils.unZipFile(zip.toURI(), dest.getPath()));
        List<String> page = Files.readAllLines(new File(dest, "pages/one/a.txt").toPath());
        assertEquals(Arrays.asList("page"), page);
    }
}
