/*
 * Runs the app's background side under Robolectric. It covers the boot and return-home broadcasts
 * that start CleanService, the service loading whitelists from the app server and storing them,
 * background cleans on request, whitelist retries on bad replies or no network, and the network
 * check and monitor. Each test begins from TvBox.setUp. Most tests move time by idling the main
 * looper and wait for work on other threads with TvBox.waitFor. Served files are changed on disk
 * and written back in finally blocks, so later tests see the original replies.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.teldefen.project_func.CleanFunction;
import com.teldefen.project_func.CleanService;
import com.teldefen.project_func.WhiteListLoader;
import com.teldefen.project_func.net.NetChecker;
import com.teldefen.project_func.net.NetworkMonitor;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.WhiteListManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Broadcast that, as the tests below show, starts CleanService with a clean requested unless
     * the service is already running.
     */
    private static final Intent RETURN_HOME = new Intent("com.bsl.returnhome");
    private Application app;
    /**
     * Preferences where the loaded front and back whitelists are stored, each as one string with
     * ,, between entries.
     */
    private SharedPreferences whitelists;

    @Before
    public void setUp() throws Exception {
        // With true, NetChecker reports connected as soon as checkNetwork returns; tests that want
        // no network call setUp(false) again.
        TvBox.setUp(true);
        app = RuntimeEnvironment.getApplication();
        whitelists = app.getSharedPreferences("white_list_info", Context.MODE_PRIVATE);
    }

    @Test
    public void bootStartsTheServiceAt50sOfUptimeAndReturnHomeAtOnce() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 49 s after the broadcast no service has started; one more second reaches the start,
        // which pins the delay to the second.
        shadowOf(Looper.getMainLooper()).idleFor(49, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CleanService.class.getName(), started.getComponent().getClassName());
        // The default of true makes an absent extra fail the check, so at boot the service must be
        // started with clrean set to false.
        assertFalse(started.getBooleanExtra("clrean", true));

        app.sendBroadcast(RETURN_HOME);
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is false, so only an explicit clrean of true passes.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("clrean", false));
    }

    @Test
    public void broadcastsAfter70sOfUptimeOrWithTheServiceRunningStartNothing() {
        // With the clock already past 70 s, a connectivity broadcast starts nothing, even after a
        // further minute.
        shadowOf(Looper.getMainLooper()).idleFor(70, TimeUnit.SECONDS);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CleanService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(RETURN_HOME);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceLoadsTheWhitelistsAndCleansInTheBackgroundOnRequest() throws Exception {
        TvBox.startServers();
        TvBox.install("com.example.music", 1024, false);
        TvBox.install("com.example.livetv", 2048, false);
        File apk = TvBox.write(new File(Environment.getExternalStorageDirectory(), "movie.apk"), 4096);
        CleanFunction function = CleanFunction.getInstance();
        // A stale entry, so the wait below passes only once the service has replaced the list with
        // the served one.
        function.frontWhitelist = Arrays.asList("com.example.stale");

        ServiceController<CleanService> service = Robolectric.buildService(CleanService.class).create();
        // create() alone starts the whitelist load; the front list comes from the served file, and
        // the back list is set by the time the front list is.
        TvBox.waitFor(() -> Arrays.asList("com.example.tvplayer", "com.example.livetv").equals(function.frontWhitelist));
        assertEquals(Arrays.asList("com.example.tvplayer", "com.example.music", "com.example.weather"), function.backWhitelist);
        TvBox.waitFor(() -> TvBox.served.contains("GET https://www.app-server.example/cleaner/clean_white.json -> 200"));
        assertEquals("com.example.tvplayer,,com.example.livetv", whitelists.getString("front", null));
        assertEquals("com.example.tvplayer,,com.example.music,,com.example.weather", whitelists.getString("back", null));

        // A background clean is due at most once a second; here it stops at the APK check
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // clrean false starts the service without a clean, so no exception reaches the test.
        service.withIntent(new Intent().putExtra("clrean", false)).startCommand(0, 1);
        // Both a clrean true start and a return-home broadcast go on to a clean and throw at the
        // APK check.
        assertStopsAtApkCheck(() -> service.withIntent(new Intent().putExtra("clrean", true)).startCommand(0, 2));
        assertStopsAtApkCheck(() -> {
            app.sendBroadcast(RETURN_HOME);
            shadowOf(Looper.getMainLooper()).idle();
        });

        // Freeing caches would wait forever: this package manager never answers it
        TvBox.startCleanBehindApkCheck(true);
        // The wait ends with the sdcard step, the last stage checked here.
        TvBox.waitFor(() -> CleanConfig.isSdcardCleanEnd);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // getBackgroundPackage is the last package passed to killBackgroundProcesses. livetv,
        // which is only in the front list, is stopped, while music, which is in the back list, is
        // not force-stopped.
        assertEquals("com.example.livetv", shadowOf(am).getBackgroundPackage());
        assertFalse(shadowOf(am).isPackageForceStopped("com.example.music"));
        // Only the two caches count, 1024 + 2048 = 3072 bytes; the 4096-byte APK is neither
        // counted nor deleted by this background clean.
        assertEquals(1024 + 2048, CleanConfig.garbageSize.bytes, 0.5f);
        assertTrue(apk.exists());

        // A return-home broadcast sent after destroy must still be handled without throwing.
        service.destroy();
        app.sendBroadcast(RETURN_HOME);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * fail() throws an AssertionError that the catch doesn't take, so a start that returns
     * normally fails the test, and any other exception passes through.
     */
    private static void assertStopsAtApkCheck(Runnable start) {
        try {
            start.run();
            fail();
        } catch (NullPointerException e) {
            // The top frame must be verifyApkCrc, so a NullPointerException from anywhere else
            // fails the test.
            assertEquals("verifyApkCrc", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void whitelistReplyThatIsNotJsonIsTriedFourTimesAndKeepsTheStoredLists() throws Exception {
        // startServers returns the directory that the stubs are served from; this file is the
        // whitelist reply.
        Path json = TvBox.startServers().resolve("www.app-server.example/cleaner/clean_white.json");
        byte[] lists = Files.readAllBytes(json);
        // An HTML body in place of JSON; the original bytes are written back in finally.
        Files.write(json, "<html>busy</html>".getBytes());
        // A stored front list that a failed load must leave unchanged.
        WhiteListManager.getInstance(app).saveList("front", Arrays.asList("com.example.kept"));
        NetChecker.getInstance().setContext(app);
        NetChecker.getInstance().checkNetwork();
        // Counting starts here, so only this load's requests are compared.
        long before = whitelistRequests();
        List<List<String>> told = new ArrayList<>();
        try {
            new WhiteListLoader(app, (front, back) -> told.add(front)).load();
            TvBox.waitFor(() -> !told.isEmpty());
        } finally {
            Files.write(json, lists);
        }
        // One load that gets no JSON reaches the server exactly four times.
        TvBox.waitFor(() -> whitelistRequests() - before == 4);
        // The listener is told an empty front list, not the stored one.
        assertTrue(told.get(0).isEmpty());
        assertEquals("com.example.kept", whitelists.getString("front", null));
    }

    @Test
    public void offlineWhitelistLoadIsTriedTwiceMore5sApart() throws Exception {
        TvBox.setUp(false);
        NetChecker.getInstance().setContext(app);
        NetChecker.getInstance().checkNetwork();
        TvBox.waitFor(() -> !NetChecker.getInstance().isChecking());
        // A listener that fails the test if it is ever called: with no network, no list may be
        // reported.
        WhiteListLoader loader = new WhiteListLoader(app, (front, back) -> fail());
        // The loader's private handler, read by reflection, holds the pending retries as message
        // 0.
        Handler retries = (Handler) TvBox.get(loader, "handler");
        loader.load();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // A retry is still pending 10 s after the load and none is left after 15 s, so the retries
        // end within that window.
        assertTrue(retries.hasMessages(0));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(retries.hasMessages(0));
    }

    private static long whitelistRequests() {
        // served holds one line per request, with method, URL and status, as in the GET line
        // awaited above.
        return TvBox.served.stream().filter(line -> line.contains("clean_white.json")).count();
    }

    @Test
    public void networkIsUpOnEthernetElseWhenTheServersAnswer() throws Exception {
        NetChecker checker = NetChecker.getInstance();
        checker.setContext(app);
        checker.checkNetwork();
        // No wait is needed: on this box the answer is known as soon as checkNetwork returns.
        assertTrue(checker.isConnected());

        TvBox.setUp(false);
        checker.checkNetwork();
        TvBox.waitFor(() -> !checker.isChecking());
        // After setUp(false), and with no servers running, the check ends disconnected.
        assertFalse(checker.isConnected());

        Path baidu = TvBox.startServers().resolve("www.baidu.com/index.html");
        // A box without ethernet
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        checker.checkNetwork();
        TvBox.waitFor(() -> !checker.isChecking());
        // Without ethernet, answers from the started servers make the network count as up.
        assertTrue(checker.isConnected());

        byte[] page = Files.readAllBytes(baidu);
        Files.delete(baidu);
        try {
            checker.checkNetwork();
            TvBox.waitFor(() -> !checker.isChecking());
            // With that page deleted, the check still ends connected, so this one page doesn't
            // decide the result.
            assertTrue(checker.isConnected());
        } finally {
            Files.write(baidu, page);
        }
    }

    @Test
    public void monitorRechecksOnConnectivityBroadcastsAndTellsItsListener() throws Exception {
        TvBox.setUp(false);
        NetChecker.getInstance().setContext(app);
        List<Boolean> told = new ArrayList<>();
        // start() begins watching connectivity broadcasts, and each result the monitor reports
        // goes into told.
        new NetworkMonitor(app, told::add).start();

        // One change can come as several broadcasts; it is told once
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Two broadcasts for one change give one report, false, since no server answers yet.
        TvBox.waitFor(() -> tick(told.size() == 1));
        TvBox.startServers();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the servers up, the next broadcast gives a second report, true.
        TvBox.waitFor(() -> tick(told.size() == 2));
        assertEquals(Arrays.asList(false, true), told);
    }

    /** Lets the monitor's once-a-second poll go on until done. */
    private static boolean tick(boolean done) {
        // Each poll of waitFor moves the main looper one simulated second, so the monitor's posted
        // polls can run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return done;
    }
}
