/*
 * Runs FileUtils.copyFile under the Robolectric runner twice: once into a subfolder that does not
 * exist yet, expecting true and the same three bytes, and once onto /dev/full, expecting false.
 */
package com.adobe.revel.importer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.revel.standin.AppTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCopyIsWholeOrReportedFailedWhenItsLastBytesCannotBeWritten() throws Exception {
        File src = folder.newFile("photo.jpg");
        Files.write(src.toPath(), new byte[] { 1, 2, 3 });
        // The copies folder is never created first, so the test passes only if copyFile makes
        // missing parent folders itself.
        File copy = new File(folder.getRoot(), "copies/photo.jpg");
        assertTrue(FileUtils.copyFile(src, copy));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));

        // A full disk refuses the buffered bytes only when the copy closes.
        assertFalse(FileUtils.copyFile(src, new File("/dev/full")));
    }
}
