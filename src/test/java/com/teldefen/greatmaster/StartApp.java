/*
 * Brings up MainActivity on a connected box with the stub servers running and waits for the
 * upgrade check's thread. It then runs the main looper's due tasks once, so that what the check
 * posted is applied. Next it prints the activity's view tree and saves it, and does the same for
 * the latest dialog only when one is showing. print walks the tree depth first, and save draws a
 * view into a bitmap of the view's own size.
 */
package com.teldefen.greatmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldefen.update.UpgradeChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app on its host here, Robolectric, as a TV box on ethernet with its storage mounted
 * and the app servers of stubs/ as its HTTP and HTTPS proxy; prints the first screen and saves it as
 * target/screen.png, with a dialog on top of it as target/dialog.png. Not a test: the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TvBox.setUp(true);
        TvBox.startServers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The upgrade check runs on its own thread; what it posts runs below. The clock stays
        // short of the clean's start at 0.5 s, whose APK check refuses here.
        Thread check = ((UpgradeChecker) TvBox.get(activity, "upgradeChecker")).checkThread;
        // checkThread is null when no check thread was started; otherwise join waits for it to
        // end.
        if (check != null) {
            check.join();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== " + activity.getString(R.string.app_name) + " ===");
        print(activity.findViewById(android.R.id.content), "");
        save(activity.getWindow().getDecorView(), "target/screen.png");
        // The latest dialog of the run may already be dismissed, so isShowing is checked before it
        // is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== on top: " + dialog.getClass().getSimpleName() + " ===");
            print(dialog.findViewById(android.R.id.content), "");
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
    }

    private static void save(View view, String file) throws Exception {
        // Sized to the view after layout; under the mdpi qualifiers one dp is one pixel, so the
        // screen is 1280 by 720.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view, String indent) {
        // Views without an id are not printed, but their children still are, at the same indent.
        if (view.getId() != View.NO_ID) {
            String line = indent + view.getResources().getResourceEntryName(view.getId())
                    + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (hidden)");
            if (view instanceof TextView) {
                line += ": \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof ImageView) {
                line += ": level " + ((ImageView) view).getDrawable().getLevel();
            }
            System.out.println(line);
            // Children of a printed view are indented two more spaces.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
