/*
 * Runs a full-screen junk-clean screen. It starts the clean, then plays a timed chain of icon,
 * line and counter animations. ActivityHandler messages drive the chain, and they poll
 * CleanConfig's static flags and sizes. Message 0 shows the four icons in turn and starts polling
 * the scanned size. The line animation then lights the icons (message 1), and message 3 waits for
 * the scan. Message 5 counts the residue down while the icons hide, message 7 holds the third icon
 * for the sdcard clean, and message 4 shows the result. CleanConfig.canceled stops the text writes
 * once the screen is leaving.
 */
package com.teldefen.greatmaster;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldefen.project_func.callback.CleanListener;
import com.teldefen.project_func.CleanFunction;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.SizeFormatter;
import com.teldefen.project_func.struct.StorageSize;
import com.teldefen.update.UpgradeChecker;
import com.teldefen.update.UpgradeListener;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {

    //four small icon animation
    private ImageView[] iconViews = new ImageView[4];
    private ImageView lineImage;
    /**
     * Position in iconViews for whichever chain is running. The show chain leaves it at 4, case 3
     * resets it to 0 for the hide chain, and case 7 reads it when it is 2.
     */
    private int animIndex = 0;
    /**
     * Next icon for case 1 to light; it only grows, from 0 to 4.
     */
    private int levelIndex = 0;

    //"CleanUp" layout and "Clean Finished" layout
    private LinearLayout cleanupTextLayout;
    /**
     * Made visible in place of cleanupTextLayout when the end animation starts.
     */
    private LinearLayout cleanupEndLayout;
    /**
     * Target of the end animation, whose end queues message 6.
     */
    private LinearLayout cleanupEndTopLayout;
    /**
     * Live counter. Case 51 first writes the scanned total here, then case 5 writes the
     * counted-down residue.
     */
    private TextView cleanupNumText;
    private TextView cleanupUnitText;
    private TextView cleanupEndNumText;
    private TextView cleanupEndUnitText;

    //DecimalFormat for artificial data change and numeric decimal
    private DecimalFormat sizeFormat;

    //residue size is cleared
    private float clearedSize;
    /**
     * Asked in case 6 whether an upgrade is pending before the activity closes itself.
     */
    private UpgradeChecker upgradeChecker;
    /**
     * Single queue for every step, so removeCallbacksAndMessages(null) on it drops the whole
     * pending chain when leaving.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the activity only through a WeakReference. A message still queued after the activity
     * is collected then finds null and is ignored instead of touching views.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public ActivityHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                //show the icons and start cleaning
                case 0:
                    // Starts the show chain at the first icon. Each show's end shows the next
                    // icon, and after the fourth the line animation queues message 1.
                    activity.showIcon(activity.iconViews[activity.animIndex]);
                    // Starts the 10 ms polling of the scanned total, which runs alongside the
                    // clean.
                    activity.handler.obtainMessage(51).sendToTarget();
                    // The clean runs while the animations play, and its progress is read back only
                    // through CleanConfig.
                    CleanFunction.getInstance().startClean(false);
                    break;

                //set the icons' level one by one, then hide them
                case 1:
                    // Level 1 is the highest setIconLevel allows; every icon was set to 0 in
                    // initComponent.
                    activity.setIconLevel(activity.iconViews[activity.levelIndex], 1);
                    activity.levelIndex = activity.levelIndex + 1;
                    if (activity.levelIndex < activity.iconViews.length) {
                        // With four icons this lights one every 500 ms, at about 0, 500, 1000 and
                        // 1500 ms after the first message 1, then queues message 3 100 ms later.
                        activity.handler.sendEmptyMessageDelayed(1, 500);
                    } else {
                        activity.handler.sendEmptyMessageDelayed(3, 100);
                    }
                    break;

                //wait for the garbage scan before hiding the icons
                case 3:
                    Logger.logDebug("_MainActivity", "*** HIDE_ICON_ANIMATION Configure" +
                            ".isGarbageLoadComplete:" + CleanConfig.isGarbageLoadComplete +
                            " Configure.residueSize == null ：" + (CleanConfig.residueSize == null));
                    // Hiding starts once CleanConfig.isGarbageLoadComplete is true or residueSize
                    // is null. Only while isGarbageLoadComplete is false and residueSize is set
                    // does this re-check every 200 ms.
                    if (CleanConfig.isGarbageLoadComplete || CleanConfig.residueSize == null) {
                        // Resets the shared index for the hide chain, since the show chain left it
                        // at 4.
                        activity.animIndex = 0;
                        // Stops the scanned-total poll so it no longer overwrites the counter that
                        // case 5 now counts down.
                        activity.handler.removeMessages(51);
                        activity.handler.sendEmptyMessageDelayed(5, 100);
                        // Begins the hide chain. Icons 0 and 1 hide straight away, then hideIcon
                        // hands index 2 to message 7.
                        activity.hideIcon(activity.iconViews[activity.animIndex]);
                    } else {
                        activity.handler.sendEmptyMessageDelayed(3,
                                200);
                    }
                    break;

                //stop the line and show the end layout
                case 4:
                    // Clears the line animation started in startLineAnimation before hiding the
                    // line for the result view.
                    activity.lineImage.clearAnimation();
                    activity.lineImage.setVisibility(View.INVISIBLE);
                    activity.startCleanupEndAnimation();
                    break;

                //deal with the animation of the value change of the total size of junkfile
                case 5:
                    try {
                        // A missing or zero scanned size ends the countdown at once, leaving the
                        // counter as case 51 last set it.
                        if (CleanConfig.garbageSize != null
                                && CleanConfig.garbageSize.size > 0) {
                            // Each 6 ms tick removes one hundredth of the scanned size, e.g. 500
                            // drops by 5 per tick and reaches 0 after 100 ticks. Cases 3 and 7
                            // read the residueSize rewritten here when deciding whether to
                            // wait.
                            activity.clearedSize += CleanConfig.garbageSize.bytes / 100;
                            // The residue is recomputed from the full size on each tick rather
                            // than decremented, so clearedSize alone tracks progress.
                            CleanConfig.residueSize = SizeFormatter.toStorageSize((long)
                                    (CleanConfig.garbageSize.bytes - activity.clearedSize));
                            if (CleanConfig.residueSize != null) {
                                if (CleanConfig.residueSize.size > 0) {
                                    // Only the text writes depend on canceled; the tick keeps
                                    // rescheduling until the residue reaches zero.
                                    if (!CleanConfig.canceled) {
                                        activity.cleanupNumText.setText(activity.sizeFormat.format
                                                (CleanConfig.residueSize.size));
                                        activity.cleanupUnitText.setText
                                                (CleanConfig.residueSize.unit);
                                    }
                                    activity.handler.sendEmptyMessageDelayed(5, 6);
                                } else {
                                    if (!CleanConfig.canceled) {
                                        // Shows an exact zero instead of formatting the last
                                        // residue, but keeps that residue's unit.
                                        activity.cleanupNumText.setText("0.00");
                                        activity.cleanupUnitText.setText
                                                (CleanConfig.residueSize.unit);
                                    }
                                    activity.handler.removeMessages(5);
                                }
                            }
                        } else {
                            activity.handler.removeMessages(5);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                //show the scanned junk size until the scan is complete
                case 51:
                    try {
                        if (!CleanConfig.canceled) {
                            if (CleanConfig.garbageSize != null) {
                                activity.cleanupNumText.setText(activity.sizeFormat.format
                                        (CleanConfig.garbageSize.size));
                                activity.cleanupUnitText.setText(CleanConfig.garbageSize.unit);
                            } else {
                                // Before the scan reports a size, the counter reads 0.00 MB.
                                activity.cleanupNumText.setText("0.00");
                                activity.cleanupUnitText.setText("MB");
                            }
                        }
                    } catch (Exception e) {
                        Logger.logDebug("_MainActivity", "*** 67 garbageSize Exception *** " + e);
                        e.printStackTrace();
                    }
                    // Polling stops once CleanConfig.isGarbageLoadComplete is true; until then the
                    // shown size is refreshed every 10 ms.
                    if (CleanConfig.isGarbageLoadComplete) {
                        activity.handler.removeMessages(51);
                    } else {
                        activity.handler.sendEmptyMessageDelayed(51,
                                10);
                    }
                    break;

                //leave unless an upgrade is pending
                case 6:
                    // With an upgrade pending, the screen stays open and nothing further is
                    // queued.
                    if (!activity.upgradeChecker.hasUpgrade()) {
                        // Clears every queued message first, so no pending step touches views
                        // after finish().
                        activity.handler.removeCallbacksAndMessages(null);
                        CleanConfig.canceled = true;
                        activity.finish();
                    }
                    break;

                //wait for the sdcard clean before hiding the remaining icons
                case 7:
                    Logger.logDebug("_MainActivity", "*** CHECK_SDCARD_APK_CLEAN " +
                            "Configure.isSdcardCleanEnd:" +
                            CleanConfig.isSdcardCleanEnd + " Configure" +
                            ".residueSize == null ：" + (CleanConfig.residueSize == null));
                    // Holds the third icon until CleanConfig.isSdcardCleanEnd is true or
                    // residueSize is null. Hiding it continues the chain to the fourth icon and
                    // then case 4.
                    if (CleanConfig.isSdcardCleanEnd || CleanConfig.residueSize == null) {
                        // animIndex is 2 here, so this hides the third icon.
                        activity.hideIcon(activity.iconViews[activity.animIndex]);
                    } else {
                        activity.handler.sendEmptyMessageDelayed(7, 200);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //call back debug information from data cleaning classes
    private CleanListener cleanListener = new CleanListener() {

        // Each callback here only logs or does nothing. The screen follows progress by polling
        // CleanConfig in the handler instead.
        @Override
        public void onStartLoadProcessInfo() {
            Logger.logDebug("_MainActivity", "*** startLoadProcessInfo ***");
        }

        @Override
        public void onStartLoadCacheInfo() {
            Logger.logDebug("_MainActivity", "*** startLoadCacheInfo ***");
        }

        @Override
        public void onStartLoadSdcardInfo() {
            Logger.logDebug("_MainActivity", "*** startLoadSdcardInfo ***");
        }

        @Override
        public void onGarbageSize(StorageSize storageSize) {
        }

        @Override
        public void onStartCleanProcess() {
            Logger.logDebug("_MainActivity", "*** startCleanProcess ***");
        }

        @Override
        public void onCleanProcessEnd() {
        }

        @Override
        public void onStartCleanCache() {
            Logger.logDebug("_MainActivity", "*** startCleanCache ***");
        }

        @Override
        public void onCleanCacheEnd() {
        }

        @Override
        public void onStartCleanSdcard() {
            Logger.logDebug("_MainActivity", "*** stratCleanSdcard ***");
        }

        @Override
        public void onCleanSdcardEnd() {
        }

        @Override
        public void onFunctionStop() {
            Logger.logDebug("_MainActivity", "*** functionStop ***");
        }
    };

    private UpgradeListener upgradeListener = new UpgradeListener() {
        // Both callbacks are empty; case 6 calls upgradeChecker.hasUpgrade() directly.
        @Override
        public void onUpgradeResult(boolean result) {

        }

        @Override
        public void onStatus(int error) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // requestWindowFeature has to come before setContentView, which is why the window is set
        // up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on for the whole animated clean.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        //keep the screen size in the config
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        CleanConfig.screenWidth = displayMetrics.widthPixels;
        CleanConfig.screenHeight = displayMetrics.heightPixels;
        // '#.00' gives two decimals and drops a leading zero, e.g. 12.3 shows as 12.30 and 0.5 as
        // .50.
        sizeFormat = new DecimalFormat("#.00");
        // Initialised before message 0, queued below, calls startClean.
        CleanFunction.getInstance().init(this, cleanListener);
        // Reset because canceled is static and stays true after an earlier exit from this screen.
        CleanConfig.canceled = false;
        upgradeChecker = new UpgradeChecker(this, upgradeListener);
        upgradeChecker.checkUpgrade();

        initComponent();
        // Message 0 starts the whole chain 500 ms after creation.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    private void initComponent() {
        Log.e("PPSS", "==========BSC initComponent==============");
        cleanupTextLayout = findViewById(R.id.cleanup_text_linear);
        iconViews[0] = findViewById(R.id.ram_iv);
        iconViews[1] = findViewById(R.id.cache_iv);
        iconViews[2] = findViewById(R.id.apk_iv);
        iconViews[3] = findViewById(R.id.fragment_iv);
        lineImage = findViewById(R.id.line_iv);

        cleanupEndTopLayout = findViewById(R.id.cleanup_end_text_top_linear);
        cleanupEndLayout = findViewById(R.id.cleanup_end_text_linear);
        cleanupNumText = findViewById(R.id.cleanup_num_tv);
        cleanupUnitText = findViewById(R.id.cleanup_unit_tv);
        cleanupEndNumText = findViewById(R.id.cleanup_end_num_tv);
        cleanupEndUnitText = findViewById(R.id.cleanup_end_unit_tv);

        // Every icon starts hidden at level 0. showIcon makes each one visible, and case 1 raises
        // its level.
        for (int i = 0; i < iconViews.length; i++) {
            setIconLevel(iconViews[i], 0);
            iconViews[i].setVisibility(View.INVISIBLE);
        }
    }

    private void setIconLevel(ImageView view, int level) {
        // Caps the level at 1; lower values, negatives included, pass through unchanged.
        if (level > 1) {
            level = 1;
        }
        view.setImageLevel(level);
    }

    private void startLineAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.line_animation);
        lineImage.startAnimation(animation);
        // Lighting the icons (message 1) starts 1000 ms after the line animation begins.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    private void showIcon(final ImageView icon) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.icon_show_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility switches only when the animation starts, so each icon stays hidden
                // until its turn.
                icon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fourth icon's end, animIndex is 4, so the line starts instead of
                // another icon.
                animIndex = animIndex + 1;
                if (animIndex < iconViews.length) {
                    showIcon(iconViews[animIndex]);
                } else {
                    lineImage.setVisibility(View.VISIBLE);
                    startLineAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        icon.startAnimation(animation);
    }

    private void hideIcon(final ImageView icon) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.icon_hide_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.setVisibility(View.INVISIBLE);
                animIndex = animIndex + 1;
                if (animIndex < iconViews.length) {
                    // At index 2 the chain hands off to message 7, which waits for the sdcard
                    // clean before hiding the third icon.
                    if (animIndex == 2) {
                        handler.sendEmptyMessageDelayed(7, 200);
                    } else {
                        hideIcon(iconViews[animIndex]);
                    }
                } else {
                    // After the fourth icon hides, message 4 stops the line and shows the result.
                    handler.sendEmptyMessageDelayed(4, 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        icon.startAnimation(animation);
    }

    //construct the CleanUp, CleanComplete animation
    private void startCleanupEndAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.clean_up_end_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Swaps the live counter for the result layout, which shows garbageSize, the
                // full scanned size, not the counted-down value.
                cleanupTextLayout.setVisibility(View.GONE);
                cleanupEndLayout.setVisibility(View.VISIBLE);
                try {
                    if (!CleanConfig.canceled) {
                        if (CleanConfig.garbageSize != null) {
                            Logger.logDebug("_MainActivity", "*** garbageSize " +
                                    "startCleanupEndAnimation ***" + CleanConfig.garbageSize
                                    .size + " "
                                    + CleanConfig.garbageSize.unit);
                            cleanupEndNumText.setText(sizeFormat.format(CleanConfig.garbageSize
                                    .size));
                            cleanupEndUnitText.setText(CleanConfig.garbageSize.unit);
                        } else {
                            cleanupEndNumText.setText("0.00");
                            cleanupEndUnitText.setText("MB");
                            Logger.logDebug("_MainActivity", "*** garbageSize " +
                                    "startCleanupEndAnimation totalSize == null");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The result stays on screen for 2000 ms before message 6 tries to close it.
                handler.sendEmptyMessageDelayed(6, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cleanupEndTopLayout.startAnimation(animation);
    }

    //keys are ignored while cleaning is in progress
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While cleaning, every key including back is consumed, so the screen cannot be left
        // mid-clean.
        if (CleanFunction.getInstance().isCleaning) {
            Logger.logDebug("_MainActivity", "*** garbageSize isCleanning"
                    + CleanFunction.getInstance().isCleaning);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                Logger.logDebug("_MainActivity", "*** garbageSize this.finish()");
                // Same exit steps as message 6, but taken whether or not an upgrade is pending.
                CleanConfig.canceled = true;
                handler.removeCallbacksAndMessages(null);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the network monitor on every exit path, including case 6 and back/escape.
        CleanFunction.getInstance().stopNetworkMonitor();
        super.onDestroy();
    }
}
