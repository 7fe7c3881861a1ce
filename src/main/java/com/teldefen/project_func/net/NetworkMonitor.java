/*
 * Listens for Wi-Fi, Ethernet and connectivity broadcasts and reports the re-checked network state
 * to a NetStateListener. Each broadcast starts NetChecker.checkNetwork and restarts a one-second
 * poll on the handler; the poll waits while the check runs, up to CleanConfig.intervalSeconds
 * ticks, then compares the result with the last reported state. start() registers the receiver and
 * stop() unregisters it, both guarded by registered.
 */
package com.teldefen.project_func.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.teldefen.project_func.callback.Lifecycle;
import com.teldefen.project_func.callback.NetStateListener;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;

/**
 * 网络状态监视器
 *
 */
public class NetworkMonitor implements Lifecycle {

	private Context context;
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	private NetStateListener listener;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;

	public NetworkMonitor(Context context, NetStateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public Boolean registered = false;
	private final int lastState = 0;
	/**
	 * Last reported state; starting at true means a first offline result counts as a change.
	 */
	private boolean connected = true;

	@Override
	public void start() {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Passes the monitor's own context rather than the one the broadcast supplies.
				onNetworkEvent(NetworkMonitor.this.context, intent);
			}
		};
		if (!registered) {
			context.registerReceiver(receiver, intentFilter);
			registered = true;
		}
	}

	private void onNetworkEvent(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
				|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
				|| ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
				|| "android.net.ethernet.STATE_CHANGE".equals(action)) {
			Logger.logDebug("info", "NetUtils  isConnected  handleEvent");
			NetChecker.getInstance().checkNetwork();
			// Resetting the counter and the pending tick restarts polling, so a burst of
			// broadcasts leads to one poll sequence starting a second after the last.
			CleanConfig.pollCount = 0;
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 1000);
			Logger.logDebug("error", "removeMessages FIRST_ENTER_NET_CHECK");
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the monitor; message 0 is one poll tick.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CleanConfig.pollCount++;
				// poll once a second while a check is still running, up to the configured limit
				if ((NetChecker.getInstance().isChecking()) && (CleanConfig.pollCount < CleanConfig.intervalSeconds)) {
					Logger.logDebug("error", "NET_CHANGED mHandler.sendEmptyMessageDelayed(NET_CHANGED, 1000)");
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					// Example with intervalSeconds at 10 and a check that never finishes: ticks 1
					// to 9 reschedule, and tick 10 reports whatever isConnected() holds.
					CleanConfig.pollCount = 0;
					Boolean connect = NetChecker.getInstance().isConnected();
					Logger.logDebug("error", "NET_CHANGED connect:" + connect + " isConnect:" + connected);
					// Changes are always reported; an unchanged offline result is reported again
					// each time, while an unchanged online one is not.
					if (connect != connected) {
						connected = connect;
						listener.onStateChanged(connected);
					} else if (!connect) {
						listener.onStateChanged(connect);
					}
				}
				break;
			}
		}

	};

	@Override
	public void stop() {
		if (registered) {
			registered = false;
			context.unregisterReceiver(receiver);
		}
	}
}
