/*
 * Decides whether an update package must be fetched again: it answers false only when a file
 * already exists at the given path and its MD5 matches the expected value, and true in every other
 * case.
 */
package com.teldefen.update;

import android.content.Context;

import com.teldefen.project_func.util.Logger;

import java.io.File;

public class ApkDownloadChecker {
	
	public static boolean needsDownload(Context ctx, String path, String apkMd5){

			File apkFile = new File(path);
			Logger.logVerbose("UpgradeUtils", "-----------------------path:"+path);
			if(apkFile != null && apkFile.exists()){
				if(!Md5Util.verifyMd5(apkMd5, path)){
					Logger.logVerbose("UpgradeUtils", "--------------needDownloadApk md5 error--------------");
					// A file with the wrong checksum is removed so the next download starts from
					// nothing.
					apkFile.delete();
					return true;
				}else{
					Logger.logVerbose("UpgradeUtils", "--------------needDownloadApk md5 ok--------------");
					return false;
				}
				
			}else if(apkFile == null){
				Logger.logVerbose("UpgradeUtils", "--------------needDownloadApk file == null --------------");
			}else if(apkFile != null && !apkFile.exists()){
				Logger.logVerbose("UpgradeUtils", "--------------needDownloadApk file is not exists --------------");
			}
		return true;
	}	
}
