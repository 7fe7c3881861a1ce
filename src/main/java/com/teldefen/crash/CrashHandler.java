/*
 * Catches any uncaught exception in the process, shows a short toast, can post a JSON crash
 * report, and kills the process after five seconds. install builds the handler from the
 * application context and sets it as the default. The constructor keeps whatever default handler
 * was set before. uncaughtException calls handleCrash, which starts a toast thread with its own
 * Looper and an upload thread, then sleeps on the crashing thread and kills the process.
 * buildReport gathers app, build, device and MAC data plus the stack trace into one JSON string.
 */
package com.teldefen.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.teldefen.greatmaster.R;
import com.teldefen.project_func.net.HttpUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The default handler that was in place when this object was built; it gets the exception only
	 * when handleCrash returns false, which happens only for a null exception.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private String appName = "unkown";
	private boolean reportEnabled = true;

	private CrashHandler(Context ctx, String appName, boolean reportEnabled) {
		context = ctx;
		this.appName = appName;
		this.reportEnabled = reportEnabled;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void install(Context ctx, String appName) {
		// The application context is used because the handler lives for the whole process and
		// should hold no Activity; reporting is always on through this path.
		CrashHandler handler = CrashHandler.create(ctx.getApplicationContext(), appName, true);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	public static CrashHandler create(Context ctx, String appName, boolean reportEnabled) {
		return new CrashHandler(ctx, appName, reportEnabled);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleCrash(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private boolean handleCrash(Throwable ex) {
		if (ex == null)
			return false;

		// Toast needs a Looper on its thread, so this thread prepares one and loops; the loop
		// never ends, and the thread goes away only when the process is killed below.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				if (context != null) {
					Log.d("error", "======= live error =======");
					Toast.makeText(context, R.string.crash_report, Toast.LENGTH_SHORT).show();
				}
				Looper.loop();
			}
		}.start();
		if (reportEnabled) {
			// The upload runs on its own thread; if buildReport returns null nothing is sent, and
			// any network error is only printed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String content = buildReport(ex);
						if (content != null) {
							URL url = new URL("https://log.acme.example/api/crashreport/upload");
							HttpUtils.postString(url, content);
						}
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}
				}
			}).start();
		}
		try {
			// The five-second sleep is all the time the toast and upload threads get; an upload
			// still running when it ends is cut off by killProcess.
			Thread.sleep(5000);
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (InterruptedException e) {
			Log.e("[CrashReport]", "Error : " + e.getMessage());
			// An interruption shortens the wait, but the process is still killed.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return true;
	}

	private String buildReport(Throwable ex) {
		String report = null;
		// PackageInfo is read before the try; if it is null, info.packageName throws inside the
		// try and the method returns null.
		PackageInfo info = AppFilter.getPackageInfo(context);
		
		try {
			JSONObject data = new JSONObject();
			String model = SystemProperties.get("ro.product.model", "unkown");
			String brand = SystemProperties.get("ro.product.brand", "unkown");
			String chiptype = SystemProperties.get("ro.chip_type", "unkown");
			// Example: model X, brand Y and chip type Z give "X Y Z"; a missing property becomes
			// "unkown" in its slot.
			String hardware = model + " " + brand + " " + chiptype;
			
			data.put("app_name", appName);
			data.put("pkg_name", info.packageName);
			data.put("version_name", info.versionName);
			data.put("version_code", info.versionCode);
			data.put("android", Build.VERSION.RELEASE);
			data.put("hardware", hardware);
			data.put("exception", ex.toString());
			data.put("customer", SystemProperties.get("ro.teldefen.customer", "unkown"));
			data.put("hardware_fingerprint", SystemProperties.get("ro.build.fingerprint", "unkown"));
			data.put("hardware_versionname", SystemProperties.get("ro.teldefen.versionname", "unkown"));
			data.put("mac", getMacAddress());
			data.put("wifi_mac", getWifiMacAddress());
			
			// The stack trace is rendered into a String through a StringWriter so it can go into
			// both the JSON and the log.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			String stacktrace = sw.toString();
			
			data.put("stacktrace", stacktrace);
			data.put("apk_path", context.getPackageCodePath());		
			data.put("extra", getExtraInfo());			

			Log.e("CrashReport", stacktrace);
			report = data.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return report;
	}

	private String getMacAddress() {
		String mac = "";
		try {
			FileInputStream fis = new FileInputStream("/sys/class/net/eth0/address");
			// 17 bytes is the length of a colon-separated MAC such as "00:11:22:33:44:55" (12 hex
			// digits plus 5 colons), so the trailing newline is not read.
			byte[] buffer = new byte[17];
			fis.read(buffer, 0, 17);
			mac = new String(buffer);
			fis.close();
		} catch (IOException e) {
		}
		// If the file cannot be opened or read, the result is the empty string.
		return mac.toUpperCase();
	}

	private String getWifiMacAddress() {
		// Same as getMacAddress, but for the wlan0 interface.
		String mac = "";
		try {
			FileInputStream fis = new FileInputStream("/sys/class/net/wlan0/address");
			byte[] buffer = new byte[17];
			fis.read(buffer, 0, 17);
			mac = new String(buffer);
			fis.close();
		} catch (IOException e) {
		}
		return mac.toUpperCase();
	}

	private String getExtraInfo() {
		// Always empty, so the "extra" field in every report is "".
		String info = "";
		return info;
	}
}
