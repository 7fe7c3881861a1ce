package com.teldefen.project_func.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Matches any name ending in "apk" in any case, such as "Game.APK". The excluded name is
     * compared case-sensitively.
     */
    public static boolean isDeletableApk(File file) {
        return file != null
                && file.exists()
                && !StringUtils.isBlank(file.getName())
                && file.getName().toLowerCase().endsWith("apk")
                && !file.getName().equals(CleanConfig.cleanUpApkName);
    }

    public static long getFileSize(File file) {
        long size = 0;
        try {
            if (file.exists()) {
                // Size comes from the stream's available() count. A missing file or a failure
                // gives 0.
                size = new FileInputStream(file).available();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }
}
