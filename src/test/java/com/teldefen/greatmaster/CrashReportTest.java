/*
 * Crashes a plain thread and checks the app's default uncaught-exception handler. The process is
 * killed, a toast with the crash_report text appears, and one JSON report is uploaded by POST and
 * stored by the stub server. The report holds the app, package, version, Android release,
 * exception and stack trace. The second test interrupts the crashing thread while it waits and
 * still expects the kill.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsReportedToTheLogServerAndEndsTheProcess() throws Exception {
        TvBox.setUp(true);
        File reports = TvBox.startServers().resolve("log.acme.example/api/crashreport/upload").toFile();
        Application app = RuntimeEnvironment.getApplication();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        crashing.start();
        // join returns, so the handler lets the thread end instead of holding it.
        crashing.join();

        // The kill is recorded by the time the thread ends, while the toast, upload and stored
        // report are awaited afterwards.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        TvBox.waitFor(() -> app.getString(R.string.crash_report).equals(ShadowToast.getTextOfLatestToast()));
        TvBox.waitFor(() -> reports.list() != null && reports.list().length == 1);
        TvBox.waitFor(() -> TvBox.served.contains("POST https://log.acme.example/api/crashreport/upload -> 200"));
        // The report is read from the one file the stub server wrote.
        JSONObject report = new JSONObject(new String(Files.readAllBytes(reports.listFiles()[0].toPath())));
        assertEquals("YOUR_APP_ID", report.getString("app_name"));
        assertEquals(app.getPackageName(), report.getString("pkg_name"));
        assertEquals("1.0", report.getString("version_name"));
        assertEquals(1, report.getInt("version_code"));
        assertEquals(Build.VERSION.RELEASE, report.getString("android"));
        assertEquals("java.lang.IllegalStateException: broken on purpose", report.getString("exception"));
        // The trace includes the frame of this test's lambda.
        assertTrue(report.getString("stacktrace").contains("CrashReportTest"));
        assertEquals(app.getPackageCodePath(), report.getString("apk_path"));
    }

    @Test
    public void crashThatIsInterruptedWhileWaitingStillEndsTheProcess() throws Exception {
        TvBox.setUp(true);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        crashing.start();
        // Half a second lets the handler reach its wait before the interrupt.
        Thread.sleep(500);
        crashing.interrupt();
        // A bounded join, so a thread that never ends can't hang the test.
        crashing.join(2000);

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
