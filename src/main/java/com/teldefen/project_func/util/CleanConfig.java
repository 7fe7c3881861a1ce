/*
 * Holds static flags, sizes and timing values shared across the process, which other classes read
 * and write directly with no synchronization.
 */
package com.teldefen.project_func.util;

import com.teldefen.project_func.struct.StorageSize;

public class CleanConfig {
    public static boolean isBack = false;
    public static boolean isGarbageLoadComplete = false;
    public static boolean isSdcardCleanEnd = false;
    public static boolean isProcessCleanEnd = false;
    public static boolean isCacheCleanEnd = false;
    public static boolean canceled = false;

    public static String lastPath = "";

    public static StorageSize garbageSize;
    public static StorageSize residueSize;

    /**
     * FileUtils.isDeletableApk skips any file with exactly this name.
     */
    public static String cleanUpApkName = "CLEAN_UP.apk";

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int cleanInterval = 0;

    public static int pollCount = 0;

    public static int intervalSeconds = 6;
    /**
     * Computed once when the class loads, so a later change to intervalSeconds leaves this at
     * 6000.
     */
    public static int intervalMillis = intervalSeconds * 1000;

    public static int delayMillis = 5000;
}
