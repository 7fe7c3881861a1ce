package com.teldefen.project_func.util;

import com.teldefen.project_func.struct.StorageSize;

/**
 * Process-wide state in plain static fields, with no synchronization.
 */
public class CleanConfig {
    public static boolean cleaning = false;
    public static boolean scanning = false;
    public static boolean cleaned = false;
    public static boolean finished = false;
    public static boolean paused = false;
    public static boolean canceled = false;

    public static String lastPath = "";

    public static StorageSize sizeInfoFirst;
    public static StorageSize sizeInfoSecond;

    public static String cleanUpApkName = "CLEAN_UP.apk";

    public static int pendingCount = 0;
    public static int scanCount = 0;

    public static int retryCount = 0;

    public static int sequence = 0;

    public static int intervalSeconds = 6;
    /**
     * Computed once at class load: 6 gives 6000. Changing intervalSeconds later does not update
     * this.
     */
    public static int intervalMillis = intervalSeconds * 1000;

    public static int delayMillis = 5000;
}
