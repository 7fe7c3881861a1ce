/*
 * Answers two package questions for the app: its own PackageInfo, which is null when the package
 * manager can't find the package, and whether a package is kept out of a process clean because it
 * is this app or the package of the activity that the home intent resolves to.
 */
package com.teldefen.crash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppFilter {

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	// This app itself and the home screen are never stopped by a process clean
	public static boolean isExcluded(Context context, String packageName) {
		if (packageName.equals(context.getPackageName())) {
			return true;
		}
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = context.getPackageManager().resolveActivity(home, 0);
		return launcher != null && packageName.equals(launcher.activityInfo.packageName);
	}
}
