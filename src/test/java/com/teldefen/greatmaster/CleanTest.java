/*
 * Runs MainActivity's clean from start to finish on a simulated TV box whose package manager
 * shadow is ShadowFreeStoragePackageManager. It checks what the clean shows and does: the size
 * counting up to the garbage found and back down, which apps are stopped, which files are deleted,
 * and the end screen. A second test checks back and escape handling, and that destroying the
 * activity unregisters the network monitor.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldefen.project_func.CleanFunction;
import com.teldefen.project_func.net.NetworkMonitor;
import com.teldefen.project_func.util.CleanConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFreeStoragePackageManager.class)
public class CleanTest {
    private static final int MB = 1024 * 1024;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TvBox.setUp(false);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cleanScansStopsAppsFreesCachesDeletesApksAndCloses() throws Exception {
        // Caches of 1, 2, 3 and 0 MB; the package installed with true is among those the clean
        // must spare.
        TvBox.install("com.example.system", MB, true);
        TvBox.install("com.example.tvplayer", 2 * MB, false);
        TvBox.install("com.example.game", 3 * MB, false);
        TvBox.install("com.example.launcher", 0, false);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Home";
        // Makes com.example.launcher the home app, which the clean must spare.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        app.getSharedPreferences("white_list_info", Context.MODE_PRIVATE).edit()
                .putString("front", "com.example.tvplayer").commit();
        File storage = Environment.getExternalStorageDirectory();
        File apk = TvBox.write(new File(storage, "movie.apk"), MB / 2);
        File nestedApk = TvBox.write(new File(storage, "download/Game.APK"), MB + MB / 2);
        File update = TvBox.write(new File(storage, "CLEAN_UP.apk"), MB);
        // Expected garbage: caches of 1 + 2 + 3 + 0 = 6 MB, plus movie.apk at 0.5 MB and Game.APK
        // at 1.5 MB, gives 8 MB; the update APK and the text file don't count.
        File notes = TvBox.write(new File(storage, "notes.txt"), MB);

        MainActivity activity = openAndCleanBehindApkCheck();
        TextView num = activity.findViewById(R.id.cleanup_num_tv);
        TextView unit = activity.findViewById(R.id.cleanup_unit_tv);
        float largest = 0;
        boolean countedDown = false;
        // At most 3000 steps of 10 ms on the main looper (30 s simulated) until the activity
        // finishes; the 1 ms real sleep gives the clean's other threads time to move.
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            float shown = Float.parseFloat(num.getText().toString());
            // Only MB readings are compared, since a number in another unit is on a different
            // scale.
            if (unit.getText().equals("MB")) {
                // countedDown turns true once a reading drops below an earlier peak.
                countedDown |= shown < largest;
                largest = Math.max(largest, shown);
            }
            Thread.sleep(1);
        }

        assertTrue(activity.isFinishing());
        // The peak is the 8 MB traced above.
        assertEquals(8f, largest, 0.001f);
        assertTrue(countedDown);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // game is the only app stopped, as the last background kill and as force-stopped; the
        // packages checked below are spared.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
        for (String spared : new String[] {"com.example.system", "com.example.tvplayer",
                "com.example.launcher", app.getPackageName()}) {
            assertFalse(spared, shadowOf(am).isPackageForceStopped(spared));
        }
        assertTrue(CleanConfig.isCacheCleanEnd);
        assertFalse(apk.exists());
        // The nested, upper-case Game.APK is deleted too, so the search reaches subfolders and the
        // suffix match ignores case.
        assertFalse(nestedApk.exists());
        assertTrue(update.exists());
        assertTrue(notes.exists());
        // Each stage icon ends at level 1 and hidden again.
        for (int id : new int[] {R.id.ram_iv, R.id.cache_iv, R.id.apk_iv, R.id.fragment_iv}) {
            ImageView icon = activity.findViewById(id);
            assertEquals(1, icon.getDrawable().getLevel());
            assertEquals(View.INVISIBLE, icon.getVisibility());
        }
        assertEquals("0.00", num.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cleanup_end_text_linear).getVisibility());
        // The end screen shows the total freed, 8.00 MB, while the counter is back at 0.00.
        assertEquals("8.00", ((TextView) activity.findViewById(R.id.cleanup_end_num_tv)).getText().toString());
        assertEquals("MB", ((TextView) activity.findViewById(R.id.cleanup_end_unit_tv)).getText().toString());
        assertFalse(CleanFunction.getInstance().isCleaning);
    }

    @Test
    public void keysAreSwallowedWhileCleaningThenBackOrEscapeCloses() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((Handler) TvBox.get(activity, "handler")).removeMessages(0);

        // With message 0 removed, no clean runs, and isCleaning is set by hand to test both key
        // paths.
        CleanFunction.getInstance().isCleaning = true;
        // While cleaning, back is consumed: onKeyDown returns true, but the activity stays open
        // and nothing is canceled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertFalse(CleanConfig.canceled);

        CleanFunction.getInstance().isCleaning = false;
        // When not cleaning, escape closes the activity and marks the clean canceled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        assertTrue(activity.isFinishing());
        assertTrue(CleanConfig.canceled);

        // CleanFunction's network monitor is registered while the activity lives, and destroying
        // the activity must unregister it.
        NetworkMonitor monitor = (NetworkMonitor) TvBox.get(CleanFunction.getInstance(), "networkMonitor");
        assertTrue(monitor.registered);
        controller.destroy();
        assertFalse(monitor.registered);
    }

    /**
     * Opens MainActivity, keeps its case 0 from running and does case 0's work with the clean
     * begun behind the APK check.
     */
    private MainActivity openAndCleanBehindApkCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Handler handler = (Handler) TvBox.get(activity, "handler");
        // Removed before the looper runs it, so case 0 doesn't start the clean that stops at the
        // APK check.
        handler.removeMessages(0);
        Method showIcon = MainActivity.class.getDeclaredMethod("showIcon", ImageView.class);
        showIcon.setAccessible(true);
        // Shows the first stage icon; showIcon is private, so it is reached by reflection.
        showIcon.invoke(activity, ((ImageView[]) TvBox.get(activity, "iconViews"))[0]);
        handler.obtainMessage(51).sendToTarget();
        TvBox.startCleanBehindApkCheck(false);
        return activity;
    }
}
