/*
 * Starts CleanService after a boot, connectivity-change or "com.bsl.returnhome" broadcast, unless
 * a service with that class name is already in the running-service list. The returnhome action
 * starts it at once with the clean flag set. Boot and connectivity broadcasts act only within the
 * first 70 seconds of uptime, and go through the handler, which polls each second until uptime
 * reaches 50 seconds. onReceive stores the context and flag in fields that startCleanService reads
 * later, including when the handler calls it.
 */
package com.teldefen.project_func.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.teldefen.project_func.CleanService;
import com.teldefen.project_func.util.Logger;

import java.util.List;

public class BootBroadCastReceiver extends BroadcastReceiver {


    private Context mContext;
    private Intent mIntent;
    private boolean cleanRequested = false;

    /**
     * Only the first 30 entries returned by getRunningServices are scanned, matching the exact
     * class name; an empty list gives false.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        final int kMaxServices = 30;

        ActivityManager activityManager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(kMaxServices);

        boolean isRunning = false;
        String className = "";
        if (serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                className = serviceList.get(i).service.getClassName();
                Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "className:" + className);
                if (className.equals(serviceName)) {
                    isRunning = true;
                    break;
                }
            }
            Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "isRunning:" + isRunning);
            return isRunning;
        }
        return isRunning;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + intent.getAction());

        mContext = context;
        cleanRequested = false;
        // Any other action is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
                || intent.getAction().equals("com.bsl.returnhome")) {

            if (intent.getAction().equals("com.bsl.returnhome")) {
                cleanRequested = true;
                startCleanService();
            } else {
                // Example: a broadcast at 65 seconds of uptime queues the message, while one at 80
                // seconds only logs and starts nothing.
                long uptimeSeconds = SystemClock.uptimeMillis() / 1000;
                if (uptimeSeconds < 70) {

                    Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "sendEmptyMessage 0");

                    // Removing a pending message 0 first keeps repeated broadcasts from running
                    // several polling chains at once.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);

                } else {
                    Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "l > 70L");
                }
            }

        }

    }

    /**
     * Message 0 reschedules itself every 1000 ms while uptime is below 50 seconds, so a boot
     * broadcast at 30 seconds starts the service after about 20 polls.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // Wait until the device has been up for at least 50 seconds
                    if ((SystemClock.uptimeMillis() / 1000) < 50L) {
                        Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "sendEmptyMessageDelayed 0");
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        Logger.logDebug("BootBroadCastReceiver", "BootBroadCastReceiver:" + "startCleanService");
                        startCleanService();
                    }

            }
        }

        ;
    };

    private void startCleanService() {
        Logger.logDebug("BootBroadCastReceiver", "timecheck " + " start CleanService" + CleanService.class.getName());
        if (!BootBroadCastReceiver.isServiceRunning(mContext, "com.teldefen.project_func.CleanService")) {
            mIntent = new Intent(mContext, CleanService.class);
            // The "clrean" extra is true only on the returnhome path, because onReceive resets the
            // flag to false before each other action.
            mIntent.putExtra("clrean", cleanRequested);
            mContext.startService(mIntent);
        }
    }


}
