/*
 * File checks for cleanup: whether a file is an APK that may be deleted, and its size.
 */
package com.teldefen.project_func.util;

import java.io.File;

public class FileUtils {
    /**
     * The suffix test ignores case and needs no dot, so "FOOAPK" passes; the cleanUpApkName
     * exclusion is case-sensitive.
     */
    public static boolean isDeletableApk(File file) {
        return file != null
                && file.exists()
                && !StringUtils.isBlank(file.getName())
                && file.getName().toLowerCase().endsWith("apk")
                && !file.getName().equals(CleanConfig.cleanUpApkName);
    }

    /**
     * A null file also yields 0, since the NullPointerException is caught.
     */
    public static long getFileSize(File file) {
        long size = 0;
        try {
            if (file.exists()) {
                // Size is the file's length. A missing file or a failure gives 0.
                size = file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }
}
