/*
 * Downloads a file into UpgradeManager.updateDir under a "tmp-" name, checks its MD5, and renames
 * it to the final name only on success. If md5sum is nonblank and ApkDownloadChecker reports the
 * file as already current, the download is skipped after a five-second pause. The primary URL is
 * tried first, and the backup URL is used when the primary throws. A primary download with a bad
 * MD5 gets one more attempt from the backup URL. The result is true only when the final file is in
 * place.
 */
package com.teldefen.update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.teldefen.project_func.util.Logger;
import com.teldefen.project_func.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint({"SdCardPath", "HandlerLeak"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Downloader {

    public Context context = null;

    public Downloader(Context context) {
        this.context = context;
    }

    public boolean download(String urlpath, String wwwurlpath, String savename, String md5sum, int type) {
        // Skipping still waits five seconds and returns true, so callers see the same result as
        // after a real download.
        if (!StringUtils.isBlank(md5sum) && !ApkDownloadChecker.needsDownload(context, UpgradeManager.updateDir + "/" + savename, md5sum))
        {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        String appPath = UpgradeManager.updateDir + '/';
        File filePath = new File(UpgradeManager.updateDir);
        File newfile = new File(appPath + savename);
        File oldfile = new File(appPath + "tmp-" + savename);
        Logger.logVerbose("info", "DownloadingApk " + "jarDir: " + filePath);
        Logger.logVerbose("info", "DownloadingApk " + "jarFile: " + newfile);
        Logger.logVerbose("info", "DownloadingApk " + "tmpjarFile: " + oldfile);
        // With ownerOnly false, execute and read are granted to all users, while write stays
        // owner-only; on files that do not exist yet these calls change nothing.
        newfile.setExecutable(true, false);
        newfile.setReadable(true, false);
        newfile.setWritable(true, true);
        oldfile.setExecutable(true, false);
        oldfile.setReadable(true, false);
        oldfile.setWritable(true, true);
        // The directory is created, with the same permissions, only when it is missing.
        if (!filePath.exists()) {
        	filePath.mkdirs();
        	filePath.setExecutable(true, false);
        	filePath.setReadable(true, false);
        	filePath.setWritable(true, true);
        }
        // A leftover temp file from an earlier attempt is removed so the new download starts
        // empty.
        if (oldfile.exists()) {
            oldfile.delete();
        }
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        // Set once the file has been fetched from the backup URL
        boolean isBackup = false;
        try {
            fos = new FileOutputStream(oldfile);
        } catch (FileNotFoundException e) {
            Logger.logVerbose("info", "DownloadingApk " + "failed to fetch jar:" + e);
        }
        // If the temp file cannot be opened, nothing is fetched and the result is false.
        if (fos == null)
    	{
    		return false;
    	}
        try {
            URL url = new URL(urlpath);
            // 4096 * 1024 = 4,194,304 bytes per read call, with a 5 s connect timeout and a 20 s
            // read timeout; a single read usually returns fewer bytes.
            byte b[] = new byte[4096 * 1024];
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.connect();
            bis = new BufferedInputStream(conn.getInputStream());
            int size = 0;
            int len = 0;
            // A read of 0 or -1 ends the loop; only the bytes each read returned are written.
            while ((len = bis.read(b)) > 0) {
                Logger.logVerbose("info", "DownloadingApk " + "len\ufffd\ufffd" + len);
                size += len;
                int progress = (int) ((float) size / 0 * 100);
                fos.write(b, 0, len);
            }
        } catch (Exception e) {
            Logger.logVerbose("info", "DownloadingApk " + "failed to fetch jar e:" + e);
            // The failed primary fetch is closed first; reopening a FileOutputStream on oldfile
            // truncates any partial data before the backup fetch.
            release(fos, bis, conn);
            try {
				fos = new FileOutputStream(oldfile);
			} catch (FileNotFoundException e1) {
				Logger.logVerbose("info", "DownloadingApk " + "failed to fetch jar e1:" + e1);
			}
            if (fos == null)
            {
            	return false;
            }
            try {
                URL url = new URL(wwwurlpath);
                byte b[] = new byte[4096 * 1024];
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);
                conn.connect();
                bis = new BufferedInputStream(conn.getInputStream());
                int size = 0;
                int len = 0;
                while ((len = bis.read(b)) > 0) {
                    Logger.logVerbose("info", "DownloadingApk " + "len\ufffd\ufffd" + len);
                    size += len;
                    fos.write(b, 0, len);
                }
                // Marks that the file already came from the backup URL, so a later MD5 failure is
                // final.
                isBackup = true;
            } catch (Exception e1) {
                Logger.logVerbose("info", "DownloadingApk " + "failed to fetch jar e2:" + e1);
                release(fos, bis, conn);
                // Both URLs failed, so the result is false.
                return false;
            }
        }
        if (bis != null) {
            try {
                bis.close();
            } catch (IOException e) {
            	
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        // The output must be closed before verifyMd5 reads the file, so the digest covers every
        // written byte.
        release(fos, null, null);
        // A blank md5sum skips verification, and whatever was downloaded is accepted.
        if (!StringUtils.isBlank(md5sum) && !Md5Util.verifyMd5(md5sum, oldfile)) {
            // MD5 mismatch: retry once from the backup URL unless it was already used
            Logger.logVerbose("info", "DownloadingApk " + "Md5 not match isBak=" + isBackup);
            if (isBackup)
            {
            	return false;
            }
            try {
    			fos = new FileOutputStream(oldfile);
    		} catch (FileNotFoundException e1) {
    			Logger.logVerbose("info", "DownloadingApk "  + "failed to fetch jar e1:" + e1);
    		}
            if (fos == null)
            {
            	return false;
            }
            // Second attempt from the backup URL after a primary download with a wrong MD5; any
            // failure here returns false.
            try {
                URL url = new URL(wwwurlpath);
                byte b[] = new byte[4096 * 1024];
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(20000);
                conn.connect();
                bis = new BufferedInputStream(conn.getInputStream());
                int size = 0;
                int len = 0;
                while ((len = bis.read(b)) > 0) {
                    Logger.logVerbose("info", "DownloadingApk " + "len\ufffd\ufffd" + len);
                    size += len;
                    fos.write(b, 0, len);
                }
            } catch (Exception e) {
                Logger.logVerbose("info", "DownloadingApk " + "failed to fetch jar e2:" + e);
                release(fos, bis, conn);
              return false;
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            release(fos, null, null);
            if (!StringUtils.isBlank(md5sum) && !Md5Util.verifyMd5(md5sum, oldfile)) {
            	return false;
            } else {
                // An existing final file is deleted first so the renamed temp file can take its
                // place.
                if (newfile.exists()) {
                    newfile.delete();
                }
                oldfile.renameTo(newfile);
                newfile.setExecutable(true, false);
                newfile.setReadable(true, false);
                newfile.setWritable(true, true);
                Logger.logVerbose("info", "DownloadingApk " + "LoadingJar Done");
                return true;
            }
        } else {
            if (newfile.exists()) {
                newfile.delete();
            }
            oldfile.renameTo(newfile);
            newfile.setExecutable(true, false);
            newfile.setReadable(true, false);
            newfile.setWritable(true, true);
            Logger.logVerbose("info", "DownloadingApk " + "LoadingJar Done");
            return true;
        }
    }

    // Closes what a fetch left open; any of them may be null
    private static void release(FileOutputStream fos, BufferedInputStream bis, HttpURLConnection conn) {
        // A failing close is ignored so the other stream and the connection are still released.
        for (Closeable stream : new Closeable[] {fos, bis}) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }
}
