/*
 * Exercises the upgrade flow against the server process. The tests fetch apk_update.xml through
 * TvBox's proxy and accept or reject entries by vendor, hardware, software version, mode and
 * FORCE. They download the APK, check it against its MD5, and either offer a dialog or, when
 * forced, go straight to the installer. Each test starts from TvBox.setUp(true) and a running
 * server. The expected MD5 is taken from the server's copy of CLEAN_UP.apk, so downloads are
 * compared byte for byte. Helpers build one-entry update documents and read back the resulting
 * updateStatus.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.teldefen.project_func.net.NetChecker;
import com.teldefen.update.ConfirmDialog;
import com.teldefen.update.DescriptionDialog;
import com.teldefen.update.Downloader;
import com.teldefen.update.Md5Util;
import com.teldefen.update.UpgradeChecker;
import com.teldefen.update.UpgradeListener;
import com.teldefen.update.UpgradeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Plain HTTP base of the update files. The server maps the host and path to the same folder in
     * its data copy.
     */
    private static final String DIR = "http://www.updates.example/CleanGreatMaster/android/";
    private Application app;
    /**
     * MD5 of the APK in the server's data copy. Every entry() carries it, so a download is
     * accepted only when it holds exactly those bytes.
     */
    private String md5;

    @Before
    public void setUp() throws Exception {
        // setUp must come first: it points the proxy at a dead port, and startServers then points
        // it back at the server.
        TvBox.setUp(true);
        Path data = TvBox.startServers();
        md5 = Md5Util.computeMd5(data.resolve("www.updates.example/CleanGreatMaster/android/CLEAN_UP.apk").toString());
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void checkOffersTheNewVersionAndOkStartsTheInstaller() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Handler handler = (Handler) TvBox.get(activity, "handler");
        handler.removeMessages(0);
        ((UpgradeChecker) TvBox.get(activity, "upgradeChecker")).checkThread.join();
        // Idling the main looper after joining the check thread runs whatever the check posted
        // back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        TvBox.waitFor(() -> TvBox.served.contains("GET https://www.updates.example/CleanGreatMaster/android/apk_update.xml -> 200"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DescriptionDialog);
        assertEquals("Cleans faster\nKeeps the whitelist up to date",
                ((TextView) dialog.findViewById(R.id.updateDes1)).getText().toString());
        // File names are appended to updateDirSlash with no separator added.
        File apk = new File(UpgradeManager.updateDirSlash + "CLEAN_UP.apk");
        // A matching MD5 shows the whole APK was downloaded before the dialog was checked.
        assertEquals(md5, Md5Util.computeMd5(apk));
        handler.sendEmptyMessage(6);
        shadowOf(Looper.getMainLooper()).idle();
        // After message 6 is handled, the activity is still expected to be running.
        assertFalse(activity.isFinishing());

        // OK closes the dialog and starts an ACTION_VIEW intent for the downloaded file with the
        // Android package MIME type, which requests an install.
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The com.show.update broadcast shows the dialog again. Cancel closes it and, unlike OK,
        // starts no activity.
        activity.sendBroadcast(new Intent("com.show.update"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.cancel).performClick();
        assertFalse(again.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyAnEntryForThisBuildWithANewerReachableApkIsTaken() throws Exception {
        // The base entry gives status 5. Each following line changes one thing (vendor, hardware,
        // software version, build suffix or APK name) and expects 0.
        assertEquals(5, status(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 0, "")));
        assertEquals(0, status(entry("other", "A10s_0001_0001", "4.0.3_0000_2", 0, "")));
        assertEquals(0, status(entry("acme", "A20_0001_0001", "4.0.3_0000_2", 0, "")));
        assertEquals(0, status(entry("acme", "A10s_0001_0001", "4.0.2_0000_2", 0, "")));
        assertEquals(0, status(entry("acme", "A10s_0001_0001", "4.0.3_0000_1", 0, "")));
        // Every CLEAN_UP.apk followed by < is renamed, which covers NAME, URL and URL_BAK. Neither
        // download address then exists on the server.
        assertEquals(0, status(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 0, "").replace("CLEAN_UP.apk<", "missing.apk<")));
        // Mode 1 is for one fixed revision, and then needs no version unless FORCE is 0
        assertEquals(5, status(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 1, "0001")));
        assertEquals(0, status(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 1, "0002")));
        assertEquals(0, status(entry("acme", "A10s_0001_0001", "9.9.9_0000_2", 1, "0001")));
        // Only the FORCE element is changed, since entry() always writes <FORCE>0.
        assertEquals(5, status(entry("acme", "A10s_0001_0001", "9.9.9_0000_2", 1, "0001").replace("<FORCE>0", "<FORCE>1")));

        // A new manager that parsed an accepted entry shows a ConfirmDialog from showPendingDialog
        // once startDownload has run.
        UpgradeManager updater = new UpgradeManager(app);
        updater.parseUpdateXml(xml(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 0, "")));
        updater.startDownload();
        updater.showPendingDialog();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }

    @Test
    public void forcedUpgradeDownloadsAndInstallsWithNoDialog() throws Exception {
        UpgradeManager updater = new UpgradeManager(app);
        // FORCE 1 on an otherwise accepted entry gives status 1. The asserts right after it show
        // the install request is made before parseUpdateXml returns, with no dialog shown.
        updater.parseUpdateXml(xml(entry("acme", "A10s_0001_0001", "4.0.3_0000_2", 0, "").replace("<FORCE>0", "<FORCE>1")));
        assertEquals(1, updater.updateStatus);
        assertEquals(Uri.fromFile(new File(UpgradeManager.updateDirSlash + "CLEAN_UP.apk")),
                shadowOf(app).getNextStartedActivity().getData());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadChecksTheMd5AndFallsBackOnTheBackupUrl() throws Exception {
        Downloader downloader = new Downloader(app);
        // This UpgradeManager is built and discarded; the test relies only on what its constructor
        // sets up before downloads go under updateDirSlash.
        new UpgradeManager(app);
        File apk = new File(UpgradeManager.updateDirSlash + "a.apk");
        // The main URL gives 404, so the backup URL supplies the file.
        assertTrue(downloader.download(DIR + "missing.apk", DIR + "CLEAN_UP.apk", "a.apk", md5, 0));
        assertEquals(md5, Md5Util.computeMd5(apk));
        // apk_update.xml downloads but its MD5 differs, so the backup is used instead.
        assertTrue(downloader.download(DIR + "apk_update.xml", DIR + "CLEAN_UP.apk", "b.apk", md5, 0));
        // Both URLs return bytes with the wrong MD5, so download returns false and leaves no c.apk
        // behind.
        assertFalse(downloader.download(DIR + "apk_update.xml", DIR + "apk_update.xml", "c.apk", md5, 0));
        assertFalse(new File(UpgradeManager.updateDirSlash + "c.apk").exists());

        // An a.apk already present with the right MD5 is kept: the second download sends no
        // request, so served does not grow.
        long requests = TvBox.served.size();
        assertTrue(downloader.download(DIR + "CLEAN_UP.apk", DIR + "CLEAN_UP.apk", "a.apk", md5, 0));
        assertEquals(requests, TvBox.served.size());
    }

    @Test
    public void offlineCheckTriesAgainEvery5s() throws Exception {
        // Calling setUp again replaces the @Before state with ethernet down.
        TvBox.setUp(false);
        NetChecker.getInstance().setContext(app);
        NetChecker.getInstance().checkNetwork();
        // Waits for the network check to finish, so checkUpgrade sees the offline result and
        // starts no thread.
        TvBox.waitFor(() -> !NetChecker.getInstance().isChecking());
        UpgradeChecker checker = new UpgradeChecker(app, new UpgradeListener() {
            @Override
            public void onUpgradeResult(boolean result) {
            }

            @Override
            public void onStatus(int status) {
            }
        });
        checker.checkUpgrade();
        assertNull(checker.checkThread);

        TvBox.setUp(true);
        NetChecker.getInstance().checkNetwork();
        // idleFor advances the paused main looper's clock by 5 s and runs the retry due in that
        // time without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNotNull(checker.checkThread);
        // Joined so the check does not run past the end of the test.
        checker.checkThread.join();
    }

    /**
     * Parses one entry with a new manager and returns its updateStatus. In these tests, 0 means
     * the entry was rejected.
     */
    private int status(String entry) {
        UpgradeManager updater = new UpgradeManager(app);
        updater.parseUpdateXml(xml(entry));
        return updater.updateStatus;
    }

    /**
     * Wraps entry in the root element. getBytes uses the platform charset, which is enough because
     * all the text here is ASCII.
     */
    private static ByteArrayInputStream xml(String entry) {
        return new ByteArrayInputStream(("<xml_updates>" + entry + "</xml_updates>").getBytes());
    }

    /**
     * Builds one xml_update with FORCE 0, an empty description, NAME CLEAN_UP.apk, URL and URL_BAK
     * both at DIR's CLEAN_UP.apk, and md5. Tests change FORCE or the names by string replace on
     * the result.
     */
    private String entry(String vendor, String hardware, String software, int mode, String fixedVersion) {
        return "<xml_update><NAME>CLEAN_UP.apk</NAME><CUSTOMER_INFO>" + vendor + "</CUSTOMER_INFO>"
                + "<HARDWARE_VERSION>" + hardware + "</HARDWARE_VERSION><SOFTWARE_VERSION>" + software
                + "</SOFTWARE_VERSION><MODE>" + mode + "</MODE><FORCE>0</FORCE><FIXED_VERSION>" + fixedVersion
                + "</FIXED_VERSION><DESCRIPTION></DESCRIPTION><URL>" + DIR + "CLEAN_UP.apk</URL><URL_BAK>" + DIR
                + "CLEAN_UP.apk</URL_BAK><MD5>" + md5 + "</MD5></xml_update>";
    }
}
