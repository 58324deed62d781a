/*
 * Robolectric tests for file copying, moving, deleting, directory creation, asset copying, zip
 * extraction and file digests. All of them work inside a JUnit temporary folder that is removed
 * after each test. Small helpers write and read UTF-8 text, and isOpen checks whether a file
 * descriptor was left open, which the zip tests rely on.
 */
package com.tencent.component.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.tencent.tcr.utils.FileUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        // Creates missing parent folders so nested test paths such as sub/b.txt can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Whether this process still holds a descriptor open on f. */
    private static boolean isOpen(File f) throws Exception {
        // Each entry under /proc/self/fd links to an open file, and canonical paths resolve both
        // the link and the target so they compare equal. This check only works where /proc exists,
        // as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void copyMoveDeleteAndMkdirs() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), "beta");

        File copy = new File(tmp.getRoot(), "copy");
        // The copy target does not exist yet; the copy must create it and reproduce the nested sub
        // folder.
        assertTrue(FileUtils.copyFiles(src, copy));
        assertEquals("alpha", read(new File(copy, "a.txt")));
        assertEquals("beta", read(new File(copy, "sub/b.txt")));
        // A missing source returns false rather than throwing.
        assertFalse(FileUtils.copyFiles(new File(src, "missing"), copy));

        File moved = new File(tmp.getRoot(), "moved");
        assertTrue(FileUtils.moveFiles(copy, moved));
        assertEquals("beta", read(new File(moved, "sub/b.txt")));
        // After a move, the source contents are gone, not merely duplicated.
        assertFalse(new File(copy, "sub/b.txt").exists());

        FileUtils.delete(moved);
        assertFalse(moved.exists());

        File plain = new File(tmp.getRoot(), "dir");
        // A plain file sits where the folder should go; mkdirs must still succeed and leave a
        // directory there.
        write(plain, "a file where the folder goes");
        assertTrue(FileUtils.mkdirs(plain));
        assertTrue(plain.isDirectory());
    }

    @Test
    public void copyAssetsCopiesAnAssetAndRefusesAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dst = new File(tmp.getRoot(), "cfg/xr-android.cfg");
        // Reads the asset from the test app's assets, whose content must contain the stick_xr id.
        assertTrue(FileUtils.copyAssets(context, "config/xr-android.cfg", dst.getPath()));
        assertTrue(read(dst).contains("stick_xr"));
        assertFalse(FileUtils.copyAssets(context, "config/none.cfg", new File(tmp.getRoot(), "none").getPath()));
        // A failed copy must not leave a destination file behind.
        assertFalse(new File(tmp.getRoot(), "none").exists());
    }

    @Test
    public void unZipFolderExtractsAgainAndRefusesEntriesOutsideTheFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "x.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An explicit directory entry comes first, followed by a file two levels deeper.
            out.putNextEntry(new ZipEntry("d/"));
            out.putNextEntry(new ZipEntry("d/e/f.txt"));
            out.write("zipped".getBytes("UTF-8"));
            out.closeEntry();
        }
        File dest = tmp.newFolder("out");
        assertTrue(FileUtil.unZipFolder(zip.getPath(), dest.getPath()));
        assertEquals("zipped", read(new File(dest, "d/e/f.txt")));
        // The archive must be closed after a successful extraction.
        assertFalse(isOpen(zip));
        // A second run finds the folder of the "d/" entry already there.
        assertTrue(FileUtil.unZipFolder(zip.getPath(), dest.getPath()));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry name that climbs out with .. must be refused, with nothing written above
            // the destination.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.closeEntry();
        }
        assertFalse(FileUtil.unZipFolder(evil.getPath(), tmp.newFolder("out2").getPath()));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        // The archive must also be closed when extraction is refused.
        assertFalse(isOpen(evil));
        // A nonexistent archive returns false.
        assertFalse(FileUtil.unZipFolder(new File(tmp.getRoot(), "none.zip").getPath(), dest.getPath()));
    }

    @Test
    public void digestIsLowercaseMd5OrNullForAMissingFile() throws Exception {
        File f = new File(tmp.getRoot(), "m.txt");
        write(f, "abc");
        // The expected value is the MD5 of "abc" in lowercase hex; a missing file gives null
        // instead of throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.digest(f));
        assertNull(SecurityUtils.digest(new File(tmp.getRoot(), "missing")));
    }
}
