/*
 * Does the actual work of a clean: it measures app caches, scans external storage for APKs, stops
 * apps, frees storage and deletes the APKs found. Hidden PackageManager and ActivityManager
 * methods are reached by reflection in the constructor. Each step reports through CacheListener
 * and never starts the next one itself; the caller chains them. The cache load and the SD-card
 * scan add into the same static totalBytes, which only loadCacheInfo resets. cacheLoading and
 * processesCleaning stop a second task of the same kind from starting while one is running.
 */
package com.teldefen.project_func;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.teldefen.crash.AppFilter;
import com.teldefen.project_func.callback.CacheListener;
import com.teldefen.project_func.callback.Cleaner;
import com.teldefen.project_func.struct.CacheListItem;
import com.teldefen.project_func.struct.StorageSize;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.FileUtils;
import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.SizeFormatter;
import com.teldefen.project_func.util.StringUtils;
import com.teldefen.project_func.util.WhiteListManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 垃圾清理工具类
 */
public class EquipmentClean implements Cleaner {

	/**
	 * Shared by the cache load and the SD-card scan. Because only loadCacheInfo resets it, APK
	 * sizes are added on top of the cache total.
	 */
	private static long totalBytes = 0;
	private static StorageSize totalSize;
	private Context context;
	/**
	 * Filled by the last SD-card scan and read by cleanSdcard, so cleanSdcard deletes only what
	 * the scan before it found.
	 */
	private List<File> sdcardFiles;
	private Method freeStorageMethod;//释放存储空间
	private Method packageSizeMethod;//获取包大小信息
	private Method forceStopMethod;//强制关闭应用程序
	private PackageManager packageManager;
	private WhiteListManager whitelistStore;
	private CacheListener callback;
	private ActivityManager activityManager;
	private File sdcardRoot;
	/**
	 * Set when a ProcessCleanTask is constructed and cleared when it ends or is cancelled.
	 */
	private boolean processesCleaning = false;
	private boolean cacheLoading = false;

	public EquipmentClean(Context context, WhiteListManager whitelistStore,
			CacheListener callback) {
		try {
			this.context = context;
			this.callback = callback;
			this.whitelistStore = whitelistStore;
			this.activityManager = (ActivityManager) this.context
					.getSystemService(Context.ACTIVITY_SERVICE);
			this.packageManager = this.context.getPackageManager();
			// If one lookup fails, that field and the ones looked up after it stay null. Later
			// calls through a null method throw, and each step's catch block handles that.
			try {
				this.freeStorageMethod = packageManager.getClass().getMethod(
						"freeStorageAndNotify", long.class,
						IPackageDataObserver.class);
				this.packageSizeMethod = packageManager.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);

				this.forceStopMethod = activityManager.getClass().getDeclaredMethod(
						"forceStopPackage", String.class);
				// Needed because forceStopPackage is fetched with getDeclaredMethod and may not be
				// public.
				this.forceStopMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			this.sdcardRoot = Environment.getExternalStorageDirectory();
		} catch (Exception e) {
		}
	}

	@Override
	public void cleanProcesses() {
		Logger.logDebug("EquipmentClean", " ProcessesClean isProccessesCleanning:"
				+ processesCleaning);
		// The flag is set in the task constructor, before execute, so a second call in a row
		// starts no second task.
		if (!this.processesCleaning) {// processesCleaning表示任务是否正在执行
			new ProcessCleanTask(this).execute(new String[0]);
		}
	}

	/**
	 * 任务加载缓存信息
	 */
	@Override
	public void loadCacheInfo() {
		Logger.logDebug("EquipmentClean", " loadCacheMemo ");
		// Runs even when a load is already active, which resets the total that load is adding to.
		totalBytes = 0;
		if (!this.cacheLoading) {
			new CacheLoadTask(this).execute(new String[0]);
		}

	}

	/**
	 * 清理应用程序缓存信息
	 */
	@Override
	public void cleanCache() {
		// Freeing storage blocks while it waits, so it runs on a new thread; the start and end
		// callbacks come from that thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EquipmentClean.this.callback.onCacheCleanStart();
				Logger.logDebug("EquipmentClean", " CleanCache() Configure.isBack:"
						+ CleanConfig.isBack);
				// Background passes skip freeing storage, but they still report the start and the
				// end.
				if (!CleanConfig.isBack) {
					try {
						final CountDownLatch latch = new CountDownLatch(
								1);
						StatFs statFs = new StatFs(Environment
								.getDataDirectory().getAbsolutePath());

						// Asks for as many bytes as the data partition holds, so the system frees
						// as much cache as it can. The cast makes the multiply a long one:
						// 4,000,000 blocks of 4096 bytes is 16,384,000,000, too large for an int.
						EquipmentClean.this.freeStorageMethod.invoke(
								EquipmentClean.this.packageManager,
								(long) statFs.getBlockCount()
										* statFs.getBlockSize(),
								new IPackageDataObserver.Stub() {
									@Override
									public void onRemoveCompleted(
											String packageName,
											boolean succeeded) {
										Logger.logDebug("EquipmentClean",
												" CleanCache s:"
														+ packageName
														+ " b:"
														+ succeeded);
										latch.countDown();
									}
								});
						// Blocks until the observer reports; if it never does, onCacheCleanEnd is
						// never called and the pass does not finish.
						latch.await();
					} catch (Exception e) {
						Logger.logDebug("EquipmentClean", " CleanCache Exception e:" + e);
						e.printStackTrace();
					}
				}
				// Called after success, after an exception and in background mode alike, so the
				// chain always goes on to the SD-card step.
				EquipmentClean.this.callback.onCacheCleanEnd();
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 加载SD卡信息
	 */
	@Override
	public void loadSdcardInfo() {
		// Fired on the calling thread before the scan starts.
		this.callback.onSdcardLoadStart();
		new SdcardLoadTask().execute(new String[0]);
	}

	@SuppressWarnings("unused")
	@Override
	public void cleanSdcard() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EquipmentClean.this.callback.onSdcardCleanStart();
				// In background mode the scan leaves this list empty, so nothing is deleted.
				if ((EquipmentClean.this.sdcardFiles != null)
						&& (EquipmentClean.this.sdcardFiles.size() > 0)) {
					Iterator<File> fileIntr = EquipmentClean.this.sdcardFiles
							.iterator();
					while (fileIntr.hasNext()) {
						File f = fileIntr.next();
						Logger.logError("EquipmentClean", " CleanSdcard f name:"
								+ f.getName());
						if (f.exists()) {
							// Files removed since the scan are skipped. The delete result is not
							// checked, and the loop goes on to the next file.
							f.delete();
						}
					}
				}
				// Always reached, and it ends the pass in CleanFunction.
				EquipmentClean.this.callback.onSdcardCleanEnd();
			}
		};
		new Thread(runnable).start();
	}

	// //////////////////////////////////缓存信息加载///////////////////////////////////////////////////
	private class CacheLoadTask extends AsyncTask<String, StorageSize, List<CacheListItem>> {
		private EquipmentClean owner = null;

		/**
		 * cacheLoading is set here, before execute, so loadCacheInfo sees it right away. It is
		 * cleared in onPostExecute or onCancelled.
		 */
		public CacheLoadTask(EquipmentClean owner) {
			cacheLoading = true;
			this.owner = owner;
		}

		@Override
		protected void onCancelled(List<CacheListItem> items) {
			super.onCancelled(items);
			cacheLoading = false;
		}

		@Override
		protected void onPostExecute(List<CacheListItem> items) {
			super.onPostExecute(items);
			Logger.logVerbose("EquipmentClean",
					" loadCacheMemo  return new onPostExecute list");
			// Runs on the main thread after doInBackground returns; the total reported here is the
			// whole cache sum.
			EquipmentClean.this.callback.onCacheLoadEnd(items,
					SizeFormatter.toStorageSize(totalBytes));
			cacheLoading = false;
			Logger.logVerbose("EquipmentClean",
					" loadCacheMemo  return new onCancelled list");
		}

		@Override
		protected void onProgressUpdate(StorageSize... items) {
			super.onProgressUpdate(items);
			// Reached through publishProgress in the stats observer, so total-size updates are
			// delivered on the main thread.
			EquipmentClean.this.callback.onTotalSizeChanged(items[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.logVerbose("EquipmentClean",
					" loadCacheMemo  return new onCancelled ");
			cacheLoading = false;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.logVerbose("EquipmentClean",
					" loadCacheMemo  return new onPostExecute");
		}

		protected List<CacheListItem> loadCacheItems(String... params) {
			final Collection cacheList = new ArrayList<CacheListItem>();
			// Called from the background thread, before any package is queried.
			EquipmentClean.this.callback.onCacheLoadStart();
			try {
				List<ApplicationInfo> applicationInfos = EquipmentClean.this.packageManager
						.getInstalledApplications(PackageManager.GET_META_DATA);
				// One count per installed app; each observer counts down once, whatever happened
				// to its stats, so await returns after every app has reported.
				final CountDownLatch latch = new CountDownLatch(applicationInfos.size());
				for (ApplicationInfo applicationInfo : applicationInfos) {
					Logger.logDebug("EquipmentClean",
							" loadCacheMemo  applicationInfo. name :" + applicationInfo.packageName + " " + applicationInfo.name);
					owner.packageSizeMethod.invoke(EquipmentClean.this.packageManager, applicationInfo.packageName, new IPackageStatsObserver.Stub() {
						@Override
						public void onGetStatsCompleted(PackageStats pStats,boolean succeeded) {
							// Observer callbacks can overlap, so this lock serializes the list
							// additions and the totalBytes updates.
							synchronized (cacheList) {
								try {
									long cacheSize = pStats.cacheSize;
									// Apps with no cache are not listed. An app whose label or
									// icon lookup throws is also skipped, but its latch count
									// still goes down.
									if (cacheSize > 0) {
										CacheListItem item = new CacheListItem(
												pStats.packageName,
												EquipmentClean.this.context
														.getPackageManager()
														.getApplicationLabel(
																EquipmentClean.this.context
																		.getPackageManager()
																		.getApplicationInfo(
																				pStats.packageName,
																				PackageManager.GET_META_DATA)).toString(),
												EquipmentClean.this.context
														.getPackageManager()
														.getApplicationIcon(
																pStats.packageName),
												pStats.cacheSize);
										cacheList.add(item);
										Logger.logDebug("EquipmentClean",
												" loadCacheMemo  ===================== ");
										Logger.logVerbose("EquipmentClean",
												" loadCacheMemo() packageName:"
														+ pStats.packageName);
										Logger.logVerbose(
												"EquipmentClean",
												" loadCacheMemo() Label:"
														+ EquipmentClean.this.context
																.getPackageManager()
																.getApplicationLabel(
																		EquipmentClean.this.context
																				.getPackageManager()
																				.getApplicationInfo(
																						pStats.packageName,
																						PackageManager.GET_META_DATA)).toString());
										Logger.logVerbose("EquipmentClean",
												" loadCacheMemo() cachesize:"
														+ cacheSize);
										// Example: caches of 1,000 and 2,500 bytes make totalBytes
										// 3,500, and each value is published as it grows.
										totalBytes += cacheSize;
										totalSize = SizeFormatter
												.toStorageSize(totalBytes);
										// Sent to onProgressUpdate, while onCacheItemLoaded below
										// is called directly on the observer's thread.
										CacheLoadTask.this.publishProgress(new StorageSize[] { totalSize });
										EquipmentClean.this.callback.onCacheItemLoaded(item,
												SizeFormatter.toStorageSize(pStats.cacheSize),
												totalSize);
									}
								} catch (PackageManager.NameNotFoundException e) {
									Logger.logVerbose("EquipmentClean",
											" loadCacheMemo  ===================== 105 NameNotFoundException e:"
													+ e);
									e.printStackTrace();
								} catch (Exception e) {
									Logger.logVerbose(
											"EquipmentClean",
											" loadCacheMemo  ===================== 108 Exception e:"
													+ e);
									e.printStackTrace();
								}
							}
							// Outside the try, so the count goes down even after an exception
							// above.
							synchronized (latch) {
								latch.countDown();
							}
						}
					});
				}
				// If invoke throws partway through the loop, the catch blocks skip this wait and
				// only the items gathered so far are returned.
				latch.await();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logVerbose("EquipmentClean",
						" loadCacheMemo  123 IllegalAccessException e:" + e);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Logger.logVerbose("EquipmentClean",
						" loadCacheMemo  126 InvocationTargetException e:" + e);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logger.logVerbose("EquipmentClean",
						" loadCacheMemo  129 InterruptedException e:" + e);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logVerbose("EquipmentClean", " loadCacheMemo  132 Exception e:"
						+ e);
			}
			Logger.logVerbose("EquipmentClean",
					" loadCacheMemo  return new ArrayList");
			// Returns a copy, so observers that report late cannot change the list passed to
			// onCacheLoadEnd.
			return new ArrayList<CacheListItem>(cacheList);
		}

		@Override
		protected List<CacheListItem> doInBackground(String... params) {
			return loadCacheItems(params);
		}

	}

	// //////////////////////////////////////SD卡加载///////////////////////////////
	private class SdcardLoadTask extends AsyncTask<String, StorageSize, List<File>> {

		@Override
		protected void onCancelled(List<File> fi) {
			super.onCancelled(fi);
		}

		@Override
		protected void onProgressUpdate(StorageSize... t) {
			super.onProgressUpdate(t);
			EquipmentClean.this.callback.onTotalSizeChanged(t[0]);
		}

		@Override
		protected void onPostExecute(List<File> res) {
			super.onPostExecute(res);
			EquipmentClean.this.callback.onSdcardLoadEnd();

		}

		protected List<File> scanSdcard(String... params) {
			// A new list on every scan, so files from an earlier pass are never deleted twice.
			EquipmentClean.this.sdcardFiles = new ArrayList<File>();
			Logger.logVerbose("EquipmentClean",
					new StringBuilder(" loadSdcardTask  !Configure.isBack:")
							.append(!CleanConfig.isBack).toString());
			// Background passes and unmounted storage return the empty list, yet onPostExecute
			// still reports the load end.
			if ((!CleanConfig.isBack)
					&& ("mounted".equals(Environment.getExternalStorageState()))) {

				long sdcardFreeSpace = Environment.getExternalStorageDirectory()
						.getFreeSpace();
				long sdcardUsableSpace = Environment
						.getExternalStorageDirectory().getUsableSpace();
				long sdcardTotalSpace = Environment
						.getExternalStorageDirectory().getTotalSpace();
				Logger.logDebug("EquipmentClean",
						"loadSdcardTask: 剩余空间大小："
								+ SizeFormatter.formatSize(sdcardFreeSpace)
								+ " 可用大小:"
								+ SizeFormatter.formatSize(sdcardUsableSpace)
								+ " 总空间大小:"
								+ SizeFormatter.formatSize(sdcardTotalSpace));
				// Scans only when more than 1073741824 bytes (1 GiB) are used. Example: 8 GiB
				// total with 7.5 GiB free is 0.5 GiB used, so no scan.
				if(sdcardTotalSpace-sdcardFreeSpace>1073741824){
					Logger.logVerbose("EquipmentClean",
							" loadSdcardTask  SDCARD_FILE:"
									+ EquipmentClean.this.sdcardRoot
											.getAbsolutePath());
					scanFile(EquipmentClean.this.sdcardRoot);
				} else {
					Logger.logVerbose("EquipmentClean"," loadSdcardTask  已用空间小于1G ，无需清理:");
				}
			}
			return EquipmentClean.this.sdcardFiles;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 遍历SdCard 寻找apk
		private void scanFile(File f) {
			try {
				if (f.isDirectory()) {
					// Depth-first walk. If listFiles returns null, the exception is caught at this
					// level, that directory is skipped, and the parent loop goes on with its
					// siblings.
					for (File file : f.listFiles()) {
						scanFile(file);
					}
				} else {
					// FileUtils decides which files count; only those are collected and sized.
					boolean deletable = FileUtils.isDeletableApk(f);
					if (deletable) {
						EquipmentClean.this.sdcardFiles.add(f);
						long size = FileUtils.getFileSize(f);
						Logger.logVerbose("EquipmentClean",
								" loadSdcardTask  Apk file:" + f.getAbsolutePath()
										+ "  " + size);
						// Adds to the total left by the cache load, so both callbacks below report
						// cache plus APK bytes.
						totalBytes = (size + totalBytes);
						totalSize = SizeFormatter.toStorageSize(totalBytes);
						this.publishProgress(new StorageSize[] {totalSize});
						EquipmentClean.this.callback.onSdcardSizeChanged(totalSize);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected List<File> doInBackground(String... params) {
			return scanSdcard(params);

		}
	}

	private class ProcessCleanTask extends AsyncTask<String, Integer, Void> {
		private String packageName;
		private EquipmentClean owner = null;

		/**
		 * Sets processesCleaning before execute, which is what cleanProcesses checks.
		 */
		public ProcessCleanTask(EquipmentClean owner) {
			processesCleaning = true;
			this.owner = owner;
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			processesCleaning = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The flag is cleared before the callback, so a cleanProcesses called from the chain
			// is not blocked.
			processesCleaning = false;
			EquipmentClean.this.callback.onProcessCleanEnd();
			Logger.logDebug("EquipmentClean", " ProcessesClean ProcessComplete");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			processesCleaning = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected Void killBackgroundApps(String... params) {
			// Called from the background thread.
			EquipmentClean.this.callback.onProcessCleanStart();
			List<ApplicationInfo> applicationInfos = EquipmentClean.this.packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			Logger.logDebug("EquipmentClean",
					" ProcessesClean doInBackground installedApplications:"
							+ applicationInfos.size());
			Iterator<ApplicationInfo> iterator = applicationInfos
					.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					break;
				}
				ApplicationInfo applicationInfo = iterator
						.next();
				try {
					this.packageName = applicationInfo.packageName;
					int isSysApp = applicationInfo.flags
							& ApplicationInfo.FLAG_SYSTEM;
					// If the front list is missing or empty, both lists are reloaded from the
					// store on every app. An empty store therefore costs a reload per app.
					if (CleanFunction.getInstance().frontWhitelist == null
							|| CleanFunction.getInstance().frontWhitelist
									.size() <= 0) {
						CleanFunction.getInstance().frontWhitelist = EquipmentClean.this.whitelistStore
								.loadList("front");
						CleanFunction.getInstance().backWhitelist = EquipmentClean.this.whitelistStore
								.loadList("back");
					}
					// An app is skipped when it has the FLAG_SYSTEM bit, when it appears in the
					// whitelist for the current mode (front or back), or when AppFilter excludes
					// it.
					if ((isSysApp != 0)
							|| (StringUtils
									.hasItem(
											this.packageName,
											!CleanConfig.isBack ? CleanFunction
													.getInstance().frontWhitelist
													: CleanFunction
															.getInstance().backWhitelist))
							|| (AppFilter.isExcluded(EquipmentClean.this.context,
									this.packageName))) {
						Logger.logDebug("EquipmentClean",
								" ProcessesClean packageName:" + packageName
										+ " 系统应用 白名单");
					} else {
						// Keeps only the part before the colon, so "com.example:remote" becomes
						// "com.example".
						if (this.packageName.indexOf(":") != -1) {
							this.packageName = this.packageName.split(":")[0];
						}
						Logger.logDebug("EquipmentClean",
								" ProcessesClean z packageName:" + packageName);
						// Ends its background processes first, then force-stops it by reflection.
						// If the reflected call throws, the first call has still taken effect.
						this.owner.activityManager
								.killBackgroundProcesses(this.packageName);
						EquipmentClean.this.forceStopMethod.invoke(
								this.owner.activityManager, this.packageName);

					}
				} catch (Exception e) {
					// A failure on one app is logged and the loop moves on to the next.
					Logger.logDebug("EquipmentClean", " ProcessesClean Exception e:"
							+ e);
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected Void doInBackground(String... params) {
			return killBackgroundApps(params);
		}
	}
}
