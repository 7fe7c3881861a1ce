/*
 * Checks that the device's eth0 MAC matches the MAC stored in a secure file, and spins the thread
 * that built this object forever if it does not. pppoeHandler polls once a second while
 * pppoeChecking stays set, up to four messages in all. If connected, it then starts a Timer that
 * runs checkTask every checkDelay ms. checkTask sets valid on each run and, after totalTime /
 * checkDelay runs, posts to exitHandler, which cancels the timer and loops when valid is false.
 * verifyApkCrc separately compares the CRC of classes.dex in the installed APK with a given hex
 * string.
 */
package com.teldefen.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.server.secure.SecureFileUtil;
import com.android.server.secure.bean.SecureData;
import com.teldefen.project_func.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SecurityGuard {

	private static Thread guardThread = null;
	private Timer timer;
	private String tag = "SecureGuard";
	private boolean valid = false;
	private int checkCount = 0;
	private int pppoeCheckCount = 0;
	private long checkDelay = 5000;
	/**
	 * connected and pppoeChecking are static and are read by pppoeHandler, so they must be set
	 * before its polling ends.
	 */
	public static boolean connected = false;
	public static boolean pppoeChecking = false;
	private long totalTime = 30000;
	private String macPath = "/sys/class/net/eth0/address";

	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper, so an
	 * instance must be created on a thread that has one.
	 */
	public Handler pppoeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pppoeCheckCount++;
				Log.d(tag, "pppoeCheckTime=" + pppoeCheckCount);
				// The count is never reset, so the first message plus three re-posts give at most
				// four checks, one second apart.
				if (pppoeChecking && (pppoeCheckCount < 4)) {
					pppoeHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					Log.d(tag, "isConnect=" + connected);
					if (connected) {
						timer = new Timer();
						// checkTask first runs after 1 ms and then every 5000 ms; a TimerTask can
						// be scheduled only once, so this branch must run at most once per
						// instance.
						timer.schedule(checkTask, 1, checkDelay);
						valid = true;
					} else {
						// Without a connection the MAC check is skipped and the result counts as
						// valid.
						valid = true;
					}
				}
				break;

			}
		}
	};

	TimerTask checkTask = new TimerTask() {
		public void run() {
			checkCount++;
			Log.d(tag, "count=" + checkCount);
			// The device MAC must match the one stored in the secure file
			if (SecureFileUtil.getInstatic().isSecureFileExist()) {
				byte[] buffer = SecureFileUtil.getInstatic().readSecureFile();
				SecureData data = new SecureData(buffer);
				String savedMac = data.getMac();
				String macAddress = readMacAddress();
				if ((savedMac != null) && (macAddress != null)) {
					// readMacAddress strips colons, so the saved MAC must be stored as 12 hex
					// digits for this comparison to match.
					if (macAddress.equalsIgnoreCase(savedMac)) {
						valid = true;
					} else {
						valid = false;
					}
				} else {
					valid = false;
				}
			} else {
				valid = false;
			}
			Logger.logVerbose(tag, "total=" + totalTime + " delay=" + checkDelay
					+ "  flag=" + valid);
			// With 30000 / 5000 the exit message goes out on the sixth run, about 25 seconds after
			// the timer starts (runs at 1, 5001, ... 25001 ms).
			if (checkCount >= totalTime / checkDelay) {
				exitHandler.sendEmptyMessage(0);
			}
		}
	};

	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Each run overwrites valid, so only the last check decides the outcome.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// Block the main thread when the check failed
				if (!valid) {
					while (true) {

					}
				}
			}
		}
	};

	public boolean verifyApkCrc(Context context, String crc) {
		boolean valid = false;
		try {
			String apkPath = context.getApplicationContext()
					.getPackageCodePath();
			ZipFile zip = new ZipFile(apkPath);
			ZipEntry entry = zip.getEntry("classes.dex");
			long originCrc = entry.getCrc();
			// Long.toHexString drops leading zeros, so a CRC of 0x0ABC1234 becomes "ABC1234"; crc
			// must be given without leading zeros to match.
			String savedCrc = Long.toHexString(originCrc).toUpperCase();
			zip.close();
			if (crc.equalsIgnoreCase(savedCrc)) {
				valid = true;
			}
		} catch (IOException e) {
		}
		// Returns false when the APK cannot be opened or when the CRC differs.
		return valid;
	}

	public void hangForever() {
		while (true) {

		}
	}

	private String readMacAddress() {
		String mac = "";
		try {
			FileInputStream fis = new FileInputStream(macPath);
			byte[] buffer = new byte[17];
			fis.read(buffer, 0, 17);
			mac = new String(buffer);
			// 17 bytes cover "aa:bb:cc:dd:ee:ff"; removing the colons leaves 12 hex digits, which
			// are uppercased on return, or "" if the read fails.
			mac = mac.replace(":", "");
			fis.close();
		} catch (IOException e) {
		}
		return mac.toUpperCase();
	}

}
