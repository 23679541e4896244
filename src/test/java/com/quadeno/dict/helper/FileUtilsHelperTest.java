/*
 * Checks FileUtilsHelper.doesFileExist against a 10-byte temporary file. At the exact size it
 * returns true and keeps the file. At another size it returns false, and it deletes the file only
 * when the last argument is true. Once the file is gone, it returns false even for size 0.
 */
package com.quadeno.dict.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Downloaded zips and encrypted dictionaries count as present only at their announced size. */
    @Test public void sizeCheckKeepsExactFileAndDeletesOtherSizeOnlyWhenAsked() throws Exception {
        File file = tmp.newFile("dict_e.db");
        Files.write(file.toPath(), new byte[10]);
        String path = file.getPath();

        assertTrue(FileUtilsHelper.doesFileExist(path, 10, true));
        assertTrue(file.exists());

        assertFalse(FileUtilsHelper.doesFileExist(path, 11, false));
        assertTrue(file.exists());

        assertFalse(FileUtilsHelper.doesFileExist(path, 9, true));
        assertFalse(file.exists());
        assertFalse(FileUtilsHelper.doesFileExist(path, 0, true));
    }
}
