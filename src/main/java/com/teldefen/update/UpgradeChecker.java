/*
 * Drives the upgrade check: when the network is up and no check is running, it lazily creates an
 * UpgradeManager, runs its check on a worker thread, and reports the result to the listener.
 * Otherwise its Handler retries after CleanConfig.delayMillis. A broadcast receiver, registered
 * once per instance, asks the manager to show a pending dialog. busy is shared between the
 * caller's thread and the worker, hence volatile.
 */
package com.teldefen.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.teldefen.project_func.net.NetChecker;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;

public class UpgradeChecker {
	private Context context;
	private UpgradeManager updater;
	private BroadcastReceiver receiver;
	private boolean receiverRegistered;
	public UpgradeListener listener;
	private volatile boolean busy = false;
	public int checkRetries = 0;
	public int downloadRetries = 0;
	public Thread checkThread;

	/**
	 * Messages 0 and 1 rerun checkUpgrade. Messages 2 and 3 retry after a delay while their
	 * counter is at most 2, giving three retries, then reset the counter and report status 2 or 3.
	 * A no-argument Handler binds to the constructing thread's Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 1:
				checkUpgrade();
				break;
			case 2:
				if (checkRetries <= 2) {
					checkRetries++;
					handler.sendEmptyMessageDelayed(0, CleanConfig.delayMillis);
				} else {
					checkRetries = 0;
					listener.onStatus(2);
				}
				break;
			case 3:
				if (downloadRetries <= 2) {
					downloadRetries++;
					handler.sendEmptyMessageDelayed(1, CleanConfig.delayMillis);
				} else {
					downloadRetries = 0;
					listener.onStatus(3);
				}
				break;
			}

		}
	};

	public UpgradeChecker(Context context, UpgradeListener listener) {
		this.context = context;
		this.listener = listener;
		this.receiverRegistered = false;
	}

	public void start() {
		if (updater == null) {
			updater = new UpgradeManager(this.context);
			registerReceiver();
		}

	}

	private void onUpdateBroadcast() {
		if (updater != null) {
			updater.showPendingDialog();
		}
	}

	public void checkUpgrade() {
		if ((busy == false)
				&& (NetChecker.getInstance().isConnected())) {
			Logger.logVerbose("info", "Upgrade " + "checkUpgradeInfo()");
			checkRetries = 0;
			this.start();
			try {
				checkThread = new Thread(new Runnable() {

					@Override
					public void run() {
						if (updater != null) {
							updater.checkForUpdate();
							// An updateStatus of 1 is reported as true; any other value reports
							// false and starts the download.
							if (updater.updateStatus == 1) {
								listener.onUpgradeResult(true);
							} else {
								listener.onUpgradeResult(false);
								updater.startDownload();
							}
							busy = false;
						}

					}
				});
				// busy is set before start so a second call cannot begin another check; the worker
				// clears it only when updater is non-null.
				busy = true;
				checkThread.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// No retry is queued while a check is running.
			if (busy == false) {
				handler.sendEmptyMessageDelayed(0, CleanConfig.delayMillis);
			}
		}
	}

	private void registerReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.show.update");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if (intent.getAction().equals("com.show.update")) {
					onUpdateBroadcast();
				}
			}
		};
		// The flag keeps the receiver from being registered twice.
		if (receiverRegistered == false) {
			context.registerReceiver(receiver, filter);
			receiverRegistered = true;
		}

	}

	public boolean hasUpgrade() {
		// True only after start has created the manager and while its upgrade dialog is showing.
		return updater != null && updater.isUpgradeDialogShowing();
	}

}
