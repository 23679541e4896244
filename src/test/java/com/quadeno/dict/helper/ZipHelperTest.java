/*
 * Tests ZipHelper on one-entry archives built in a TemporaryFolder. unZip must extract a plain zip
 * and leave its bytes unchanged. unpackZip must create folders that the archive lists no entry
 * for. It must also throw IOException for an entry that resolves outside the target and write
 * nothing there. The Config runs a plain Application, so no app startup code runs.
 */
package com.quadeno.dict.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file is always named pack.zip, so each test builds one archive; a second newFile with
     * that name would throw.
     */
    private File zip(String entry, String text) throws IOException {
        File f = tmp.newFile("pack.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return f;
    }

    /** The main pack and store dictionaries go through unZip, which must leave the user's zip as it was. */
    @Test public void unZipExtractsPlainZipAndLeavesItUnchanged() throws Exception {
        File z = zip("dict.db", "plain database");
        byte[] before = Files.readAllBytes(z.toPath());
        File out = tmp.newFolder("out");
        // A password is passed although the archive is plain; the test checks only the extracted
        // text and that the archive bytes are unchanged.
        ZipHelper.unZip(z.getPath(), out.getPath() + "/", "unused-password");
        assertEquals("plain database", new String(Files.readAllBytes(new File(out, "dict.db").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals("unZip changed the archive", before, Files.readAllBytes(z.toPath()));
    }

    /** Many archives list nested files without separate directory entries. */
    @Test public void unpackZipCreatesFoldersMissingFromArchive() throws Exception {
        File z = zip("words/a.txt", "apple");
        File out = tmp.newFolder("nested");
        // The entry "words/a.txt" has no separate "words/" entry, so the folder has to be created
        // during extraction.
        ZipHelper.unpackZip(z.getPath(), out.getPath() + "/");
        assertEquals("apple", new String(Files.readAllBytes(new File(out, "words/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test public void unpackZipRefusesEntryOutsideTarget() throws Exception {
        // "../escape.txt" resolves to the parent of the target folder, the place the catch block
        // checks for a stray file.
        File z = zip("../escape.txt", "x");
        File out = tmp.newFolder("target");
        try {
            ZipHelper.unpackZip(z.getPath(), out.getPath() + "/");
            fail("an entry outside the target was written");
        } catch (IOException expected) {
            assertFalse(new File(out.getParentFile(), "escape.txt").exists());
        }
    }
}
