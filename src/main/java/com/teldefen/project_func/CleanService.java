/*
 * Hosts the cleaner in an unbound Android service that starts background passes. onCreate sets up
 * the shared CleanFunction with a listener that only logs, listens for a return-home broadcast,
 * and loads the whitelists. A pass then starts from that broadcast or from a start command
 * carrying the boolean extra. Both paths call startClean(true), so the background interval check
 * applies to both.
 */
package com.teldefen.project_func;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.teldefen.project_func.callback.CleanListener;
import com.teldefen.project_func.struct.StorageSize;
import com.teldefen.project_func.util.Logger;

/**
 * Binding returns null; clients control it only through start intents and the broadcast.
 */
public class CleanService extends Service {
	private BroadcastReceiver homeReceiver;
	private Context context;
	private boolean receiverRegistered = false;
	/**
	 * Only logs the pass events; the end callbacks are empty, so no state is kept here.
	 */
	private CleanListener listener = new CleanListener() {
		@Override
		public void onStartLoadProcessInfo() {
			Logger.logDebug("CleanService", "*** startLoadProcessInfo ***");
		}

		@Override
		public void onGarbageSize(StorageSize storageSize) {
			Logger.logDebug("CleanService", "*** garbageSize ***"
					+ storageSize.size + "_" + storageSize.unit);
		}

		@Override
		public void onStartLoadCacheInfo() {
			Logger.logDebug("CleanService", "*** startLoadCacheInfo ***");
		}

		@Override
		public void onStartLoadSdcardInfo() {
			Logger.logDebug("CleanService", "*** startLoadSdcardInfo ***");

		}

		@Override
		public void onStartCleanProcess() {
			Logger.logDebug("CleanService", "*** startCleanProcess ***");

		}

		@Override
		public void onCleanProcessEnd() {

		}

		@Override
		public void onStartCleanCache() {
			Logger.logDebug("CleanService", "*** startCleanCache ***");

		}

		@Override
		public void onCleanCacheEnd() {

		}

		@Override
		public void onStartCleanSdcard() {
			Logger.logDebug("CleanService", "*** stratCleanSdcard ***");

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCleanSdcardEnd() {

		}

		@Override
		public void onFunctionStop() {
			Logger.logDebug("CleanService", "*** functionStop ***");

		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		// init must come before loadWhiteList below, because the whitelist loader is created
		// inside init.
		CleanFunction.getInstance().init(this, listener);
		registerHomeReceiver();
		context = this;
		Logger.logDebug("CleanService", "*** onCreate ***");
		// Loads the whitelists asynchronously; until they arrive, the process-kill step reads them
		// from WhiteListManager.
		CleanFunction.getInstance().loadWhiteList();

	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			// Start passes only when this extra is true; a missing extra counts as false.
			boolean startclean = intent.getBooleanExtra("clrean", false); 
			Logger.logDebug("CleanService", "*** onStartCommand ***startclean:"
					+ startclean);
			// A null intent, as on a restart after the process was killed, never starts a pass.
			if (startclean)
				CleanFunction.getInstance().startClean(true);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterHomeReceiver();
	}

	private void registerHomeReceiver() {
		IntentFilter filter = new IntentFilter();
		// A pass is triggered whenever this action is broadcast.
		filter.addAction("com.bsl.returnhome");
		homeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter admits only this action, so this check passes for every broadcast
				// received.
				if (intent.getAction().equals("com.bsl.returnhome")) {
					Logger.logDebug("CleanService",
							"*** onStartCommand *** BroadcastReceiver ");
					CleanFunction.getInstance().startClean(true);
				}
			}
		};
		// The flag keeps the receiver from being registered twice, and lets onDestroy unregister
		// only what was registered.
		if (!receiverRegistered) {
			registerReceiver(homeReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void unregisterHomeReceiver() {
		// Unregistering an unregistered receiver throws, so the flag guards it.
		if (receiverRegistered) {
			unregisterReceiver(homeReceiver);
			receiverRegistered = false;
		}
	}
}
