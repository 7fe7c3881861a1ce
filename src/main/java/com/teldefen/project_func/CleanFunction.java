/*
 * Runs one cleaning pass as a chain of steps, each started by the end callback of the step before.
 * startClean begins the cache-size load, and the pass then runs: cache load end → SD-card scan →
 * SD-card load end → process kill → process clean end → cache free → cache clean end → SD-card
 * delete. Progress goes to the CleanListener and into the static CleanConfig flags. init must run
 * once before startClean or loadWhiteList, because it creates the cleaner and whitelist loader
 * those calls use. isCleaning stays true from the start of a pass until its last step, so
 * overlapping passes are ignored.
 */
package com.teldefen.project_func;

import android.content.Context;
import android.os.SystemClock;

import com.teldefen.greatmaster.R;
import com.teldefen.guard.SecurityGuard;
import com.teldefen.project_func.callback.CacheListener;
import com.teldefen.project_func.callback.CleanListener;
import com.teldefen.project_func.callback.Cleaner;
import com.teldefen.project_func.callback.Lifecycle;
import com.teldefen.project_func.callback.NetStateListener;
import com.teldefen.project_func.callback.Updatable;
import com.teldefen.project_func.callback.WhiteListCallback;
import com.teldefen.project_func.net.NetChecker;
import com.teldefen.project_func.net.NetworkMonitor;
import com.teldefen.project_func.struct.CacheListItem;
import com.teldefen.project_func.struct.StorageSize;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.WhiteListManager;

import java.util.Collection;
import java.util.List;

/**
 * Single shared coordinator, reached through getInstance; EquipmentClean also reads and fills its
 * whitelist fields through getInstance.
 */
public class CleanFunction {
	/**
	 * Set only by getInstance, and only on the thread whose id is 1.
	 */
	private static CleanFunction instance = null;
	private Context context;
	private Updatable whiteListLoader;
	private Lifecycle networkMonitor;
	private Cleaner cleaner;
	private CleanListener controller;
	private WhiteListManager configStore;
	/**
	 * Uptime in seconds when the last pass actually started; a start skipped by the interval check
	 * does not update it. It begins at 0, so the first background start needs more than
	 * cleanInterval seconds of uptime.
	 */
	private long lastStartTime;
	private long currentTime;
	/**
	 * Set when a pass starts and cleared only in onSdcardCleanEnd; while it is true, startClean
	 * does nothing.
	 */
	public boolean isCleaning = false;
	/**
	 * 非后台启动时使用的白名单
	 */
	public List<String> frontWhitelist;
	/**
	 * 后台启动时使用的白名单
	 */
	public List<String> backWhitelist;

	/**
	 * Only a thread with id 1 may create the instance. Any other thread gets null until that has
	 * happened, so callers off that thread must not assume a non-null result.
	 */
	public static CleanFunction getInstance() {
		CleanFunction instance = null;
		if (Thread.currentThread().getId() == 1) {
			if (CleanFunction.instance == null) {
				instance = new CleanFunction();
				CleanFunction.instance = instance;
			} else {
				instance = CleanFunction.instance;
			}
		} else if (CleanFunction.instance != null) {
			instance = CleanFunction.instance;
		}

		return instance;
	}

	// ///////////////外部接口////////////////////////////////

	public void init(Context context, CleanListener controller) {
		// A non-null controller marks init as done, so a second call is ignored, along with its
		// context and listener.
		if (this.controller == null) {
			this.context = context;
			this.controller = controller;
			// The monitor reports to emptyListener, so connectivity changes are observed but not
			// acted on here.
			networkMonitor = new NetworkMonitor(this.context, this.emptyListener);
			// NetChecker needs the context before checkNetwork can run.
			NetChecker.getInstance().setContext(this.context);
			NetChecker.getInstance().checkNetwork();
			networkMonitor.start();
			configStore = WhiteListManager.getInstance(this.context);
			cleaner = new EquipmentClean(this.context, configStore,
					cleanCallback);
			whiteListLoader = new WhiteListLoader(this.context, whitelistCallback);
		} else {
			return;
		}
	}

	/**
	 * Foreground starts (isBack false) always run unless a pass is active. Background starts also
	 * need enough time since the last pass.
	 */
	public void startClean(boolean isBack) {
		Logger.logDebug("CleanFunction",
				"*** functionStart *** isCleanning:" + isCleaning);
		if (!isCleaning) {
			// These completion flags are reset on every call while idle, even when the interval
			// check then skips the pass.
			CleanConfig.isProcessCleanEnd = false;
			CleanConfig.isCacheCleanEnd = false;
			CleanConfig.isSdcardCleanEnd = false;
			CleanConfig.isGarbageLoadComplete = false;
			// Uptime in whole seconds, for example 350500 ms becomes 350.
			currentTime = SystemClock.uptimeMillis() / 1000;
			Logger.logDebug("CleanFunction", "    timecheck "
					+ (currentTime - lastStartTime));
			// Example: lastStartTime 100, currentTime 350 and cleanInterval 300 give 250, which is
			// not over 300, so a background start is skipped; a foreground start still runs.
			if (!isBack
					|| currentTime - lastStartTime > CleanConfig.cleanInterval) {
				// The APK CRC is checked against the string resource, and on a mismatch the guard
				// is made to hang instead of cleaning.
				SecurityGuard guard = new SecurityGuard();
				if (!guard.verifyApkCrc(context,
						context.getString(R.string.print))) {
					guard.hangForever();
				}
				isCleaning = true;
				// EquipmentClean reads this mode: background passes skip freeing storage and the
				// SD-card scan, and they use the back whitelist.
				CleanConfig.isBack = isBack;
				// This is the first step; everything after it follows from the callbacks in
				// cleanCallback.
				cleaner.loadCacheInfo();
				lastStartTime = currentTime;
			}

		}
	}

	/**
	 * Needs init first, since whiteListLoader is created there.
	 */
	public void loadWhiteList() {
		whiteListLoader.load();
	}

	public void stopNetworkMonitor() {
		if (null != networkMonitor) {
			networkMonitor.stop();
		}
	}

	/**
	 * Does nothing; it only satisfies the NetworkMonitor constructor.
	 */
	private NetStateListener emptyListener = new NetStateListener() {
		@Override
		public void onStateChanged(boolean isConnected) {
		}
	};
	/**
	 * 白名单加载完成后回调
	 */
	private WhiteListCallback whitelistCallback = new WhiteListCallback() {
		@Override
		public void onListsLoaded(List<String> front, List<String> back) {
			// Replaces both lists at once. If front is null or empty, the process-kill step loads
			// both lists again from WhiteListManager.
			frontWhitelist = front;
			backWhitelist = back;
		}
	};
	/**
	 * Each end callback starts the next cleaner step, so changing the order here changes the order
	 * of the pass. Some of these callbacks run on worker threads created by EquipmentClean, not on
	 * the caller's thread.
	 */
	private CacheListener cleanCallback = new CacheListener() {
		@Override
		public void onCacheLoadStart() {
			// Called from the cache-load background task, so the controller gets both notices off
			// the main thread.
			controller.onStartLoadProcessInfo();
			controller.onStartLoadCacheInfo();

		}

		@Override
		public void onSdcardSizeChanged(StorageSize storageSize) {
			Logger.logDebug("CleanFunction", "  SdcardSize: garbageSize "
					+ storageSize.size + " " + storageSize.unit);

		}

		@Override
		public void onCacheItemLoaded(CacheListItem item, StorageSize itemSize,
				StorageSize totalSize) {
			Logger.logDebug("CleanFunction", "  CacheSizeLoad: garbageSize "
					+ totalSize.size + " " + totalSize.unit);

		}

		@Override
		public void onCacheLoadEnd(Collection items, StorageSize totalSize) {
			Logger.logDebug("CleanFunction", "  CacheSizeLoadEnd: garbageSize "
					+ totalSize.size + " " + totalSize.unit);
			// Cache sizes are done, so the APK scan on the SD card starts next.
			cleaner.loadSdcardInfo();
		}

		@Override
		public void onSdcardLoadStart() {
			controller.onStartLoadSdcardInfo();

		}

		@Override
		public void onTotalSizeChanged(StorageSize totalSize) {
			Logger.logDebug("CleanFunction", "  GarbageTotalSize: garbageSize "
					+ totalSize.size + " " + totalSize.unit);
			// Fed by both the cache load and the SD-card scan, whose shared total keeps growing,
			// so this holds the running sum of cache bytes plus APK bytes.
			CleanConfig.garbageSize = totalSize;
			controller.onGarbageSize(totalSize);
		}

		@Override
		public void onSdcardLoadEnd() {
			// Sizing is finished, so stopping apps comes first, before any cache is freed.
			cleaner.cleanProcesses();

		}

		@Override
		public void onProcessCleanStart() {
			// Process cleaning starts only after both size loads have ended, so the garbage total
			// is final here.
			CleanConfig.isGarbageLoadComplete = true;
			controller.onStartCleanProcess();

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onProcessCleanEnd() {
			CleanConfig.isProcessCleanEnd = true;
			controller.onCleanProcessEnd();
			// Cache freeing runs only after the processes have been stopped.
			cleaner.cleanCache();
		}

		@Override
		public void onCacheCleanStart() {
			controller.onStartCleanCache();

		}

		@Override
		public void onCacheCleanEnd() {
			controller.onCleanCacheEnd();
			CleanConfig.isCacheCleanEnd = true;
			// Deleting the APKs found by the scan is the last step.
			cleaner.cleanSdcard();

		}

		@Override
		public void onSdcardCleanStart() {
			controller.onStartCleanSdcard();

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onSdcardCleanEnd() {
			// End of the pass: only after this can startClean begin a new one.
			isCleaning = false;
			CleanConfig.isSdcardCleanEnd = true;
			controller.onCleanSdcardEnd();
			controller.onFunctionStop();
		}
	};

}
