/*
 * Holds a process-wide connectivity result in static volatile flags. checkNetwork marks a check in
 * progress and finishes at once when Ethernet is connected; otherwise it starts a thread that
 * probes the internet over HTTP with checkPppoe and publishes the outcome. Callers poll
 * isChecking() and isConnected() for the result. setContext must run before checkNetwork or
 * checkPppoe, since both use the static context.
 */
package com.teldefen.project_func.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.teldefen.greatmaster.R;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class NetChecker {

	/**
	 * Static, so every instance returned by getInstance shares it.
	 */
	private static Context context;

	private static String pingUrl = "http://api.letv.com/time";
	private static String onlineUrl = "http://www.app-server.example/online.txt?tm=";
	/**
	 * Volatile because the check thread writes these while other threads read them.
	 */
	private static volatile boolean checking = false;
	private static volatile boolean connected = false;
	private static volatile Thread checkThread = null;
	private static NetChecker instance = null;

	public static NetChecker getInstance() {
		if (instance == null) {
			instance = new NetChecker();
		}
		return instance;
	}

	public void setContext(Context context) {
		NetChecker.context = context;
	}

	public boolean isConnected() {
		Logger.logVerbose("error", "NetUtils  isNetworkAvailable  isConnect:" + connected);
		return connected;
	}

	public boolean isChecking() {
		Logger.logVerbose("error", "NetUtils  isNetworkAvailable  isConnect:" + connected);
		// True from the start of checkNetwork until a result is published.
		return checking;
	}

	public void checkNetwork() {
		checking = true;
		// Cleared first, so readers see false during a check rather than the previous result.
		connected = false;
		int valueEthernet = -1;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiManager.getConnectionInfo().getIpAddress() != 0) {
			int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 4);
		}
		// Only connected Ethernet succeeds without probing; Wi-Fi still goes through the HTTP
		// check.
		if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null
				&& connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected()) {
			valueEthernet = 1;
		}
		Logger.logVerbose("info", "NetUtils  isConnected  valueEthernet:" + valueEthernet);
		if (valueEthernet > 0) {
			connected = true;
			checking = false;
			checkThread = null;
		} else {
			startCheckThread();
		}
	}

	public void startCheckThread() {
		// Interrupting only flags the old thread; its probes still run, but the identity test
		// below keeps it from overwriting the newer result.
		if (checkThread != null && !checkThread.isInterrupted()) {
			checkThread.interrupt();
			checkThread = null;
		}
		if (checkThread == null || checkThread.isInterrupted()) {
			checkThread = new Thread(new Runnable() {
				@Override
				public void run() {
					checking = true;
					connected = false;
					boolean connect = checkPppoe();
					// Each log line calls checkPppoe again, so one check sends two probes when the
					// first succeeds and four otherwise.
					Logger.logVerbose("info", "NetUtils " + 103 + " checkPppoe   :" + checkPppoe());
					if (!connect) {
						connect = checkPppoe();
						Logger.logVerbose("info", "NetUtils " + 106 + " checkPppoe   :" + checkPppoe());
					}
					// a thread that a newer check replaced leaves the state to that check
					if (checkThread == Thread.currentThread()) {
						connected = connect;
						checking = false;
					}
				}
			});
			checkThread.start();
		}
	}

	/**
	 * First probe: GET a public page and succeed if its body contains the R.string.baidu resource
	 * text. Otherwise fall back to probing onlineUrl.
	 */
	public boolean checkPppoe() {
		boolean connect = false;
		URL url = null;
		HttpURLConnection httpUrlConnection = null;
		try {
			String res = com.teldefen.project_func.net.HttpUtils.fetch("http://www.baidu.com");
			Logger.logVerbose("info", "NetUtils baidu res=" + res);

			if (res.contains(context.getResources().getString(R.string.baidu))) {
				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		long time = System.currentTimeMillis();
		if (time < 0) {
			time = 0l;
		}
		connect = false;
		// The millisecond time as the tm value gives every request a distinct URL.
		String httpUrl_bak = onlineUrl + String.valueOf(time);
		Logger.logVerbose("info", "NetUtils  isConnected  httpUrl_bak:" + httpUrl_bak);
		try {
			url = new URL(httpUrl_bak);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setRequestProperty("connection", "close");
			// Timeouts come from CleanConfig.intervalMillis, not the fixed 5000 ms used in
			// HttpUtils.
			httpUrlConnection.setConnectTimeout(CleanConfig.intervalMillis);
			httpUrlConnection.setReadTimeout(CleanConfig.intervalMillis);
			try {
				httpUrlConnection.connect();
				// Set right after connect(), so any HTTP status, even an error, counts as online.
				connect = true;
				BufferedReader in = null;
				try {
					if (httpUrlConnection.getInputStream() != null) {
						in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()), 512);
					}
				} catch (IOException e) {
					if (httpUrlConnection.getErrorStream() != null) {
						in = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()), 512);
					}
				}
				if (in != null) {
					in.close();
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
			} catch (SocketException e2) {
				e2.printStackTrace();
				connect = false;
			} catch (SocketTimeoutException e3) {
				e3.printStackTrace();
				connect = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			connect = false;
		}

		return connect;
	}
}
