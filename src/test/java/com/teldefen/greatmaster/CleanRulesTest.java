/*
 * Checks single clean rules without running a full clean. It covers how byte counts become a size
 * and a binary unit, whitelist membership, which files count as deletable APKs, file lengths
 * beyond the int range, whitelist storage in preferences, and the APK CRC check refusing values
 * that can't match.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.teldefen.guard.SecurityGuard;
import com.teldefen.project_func.struct.StorageSize;
import com.teldefen.project_func.util.FileUtils;
import com.teldefen.project_func.util.SizeFormatter;
import com.teldefen.project_func.util.StringUtils;
import com.teldefen.project_func.util.WhiteListManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CleanRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sizesTakeTheLargestBinaryUnit() {
        // The largest unit that keeps the number at 1 or more is expected: 512 B stays in bytes,
        // while 1536 / 1024 gives 1.5 KB.
        assertSize(512, "B", 512f);
        assertSize(1536, "KB", 1.5f);
        assertSize(5L * 1024 * 1024, "MB", 5f);
        assertSize(3L * 1024 * 1024 * 1024, "GB", 3f);
    }

    private static void assertSize(long bytes, String unit, float size) {
        StorageSize storageSize = SizeFormatter.toStorageSize(bytes);
        assertEquals(unit, storageSize.unit);
        assertEquals(size, storageSize.size, 0.001f);
        // The bytes field keeps the input, within half a byte, since it is compared as a float.
        assertEquals(bytes, storageSize.bytes, 0.5f);
    }

    @Test
    public void whitelistHoldsItsEntriesAndAlwaysThisApp() {
        assertTrue(StringUtils.hasItem("com.example.tvplayer", Arrays.asList("com.example.music", "com.example.tvplayer")));
        assertFalse(StringUtils.hasItem("com.example.game", Arrays.asList("com.example.tvplayer")));
        // This app's own package matches even when the list lacks it or is null.
        assertTrue(StringUtils.hasItem("com.teldefen.greatmaster", Arrays.asList("com.example.tvplayer")));
        assertTrue(StringUtils.hasItem("com.teldefen.greatmaster", null));
        // An empty list matches nothing else.
        assertFalse(StringUtils.hasItem("com.example.tvplayer", Collections.<String>emptyList()));
    }

    @Test
    public void onlyApkFilesButTheUpdateAreDeletable() throws Exception {
        assertTrue(FileUtils.isDeletableApk(folder.newFile("movie.apk")));
        // CLEAN_UP.apk is kept although it ends in .apk, and a path with no file behind it is not
        // deletable either.
        assertFalse(FileUtils.isDeletableApk(folder.newFile("CLEAN_UP.apk")));
        assertFalse(FileUtils.isDeletableApk(folder.newFile("notes.txt")));
        assertFalse(FileUtils.isDeletableApk(new File(folder.getRoot(), "gone.apk")));
    }

    @Test
    public void apkSizeIsTheFileLengthPast2GiB() throws Exception {
        File apk = folder.newFile("big.apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, past Integer.MAX_VALUE (2,147,483,647), so a size
            // held in an int would overflow; setLength grows the file without the test writing 3
            // GiB.
            file.setLength(3L << 30);
        }
        assertEquals(3L << 30, FileUtils.getFileSize(apk));
    }

    @Test
    public void whitelistsRoundTripThroughPreferences() throws Exception {
        // Clears the singleton, so getInstance builds a fresh store on this test's application
        // instead of one left by an earlier test.
        TvBox.setStatic(WhiteListManager.class, "instance", null);
        WhiteListManager store = WhiteListManager.getInstance(RuntimeEnvironment.getApplication());
        store.saveList("front", Arrays.asList("com.example.a", "com.example.b"));
        // Saving null is accepted, and loading that list gives an empty list rather than null.
        store.saveList("back", null);

        assertEquals("com.example.a,,com.example.b", RuntimeEnvironment.getApplication()
                .getSharedPreferences("white_list_info", Context.MODE_PRIVATE).getString("front", null));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), store.loadList("front"));
        assertTrue(store.loadList("back").isEmpty());
    }

    @Test
    public void apkCrcCheckRefusesAnotherCrc() throws Exception {
        File apk = folder.newFile("app.apk");
        CRC32 crc = new CRC32();
        crc.update(new byte[] {1, 2, 3});
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
        }
        // The wrapper returns itself as the application context and this zip as the code path, so
        // both point the guard at the test APK.
        Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        };

        // crc + 1 can never equal the CRC of the stored bytes, so the check must refuse it.
        assertFalse(new SecurityGuard().verifyApkCrc(app, Long.toHexString(crc.getValue() + 1)));
        // The value of the string resource print is refused for this APK as well.
        assertFalse(new SecurityGuard().verifyApkCrc(app, app.getString(R.string.print)));
    }
}
