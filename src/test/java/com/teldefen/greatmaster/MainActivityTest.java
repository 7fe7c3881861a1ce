/*
 * Opens MainActivity with no network and checks its first screen before any clean has shown. All
 * four stage icons are hidden at level 0, the counter reads 0.00 MB, the running text is shown and
 * the end text is gone, and CrashHandler is the default uncaught-exception handler.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldefen.crash.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TvBox.setUp(false);
    }

    @Test
    public void startShowsTheCleanScreenWithCrashHandlerInstalled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] {R.id.ram_iv, R.id.cache_iv, R.id.apk_iv, R.id.fragment_iv}) {
            ImageView icon = activity.findViewById(id);
            assertEquals(View.INVISIBLE, icon.getVisibility());
            assertEquals(0, icon.getDrawable().getLevel());
        }
        assertEquals("0.00", ((TextView) activity.findViewById(R.id.cleanup_num_tv)).getText().toString());
        assertEquals("MB", ((TextView) activity.findViewById(R.id.cleanup_unit_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cleanup_text_linear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cleanup_end_text_linear).getVisibility());
        // The default handler is process-wide, so it covers every thread, not only the activity's.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}
