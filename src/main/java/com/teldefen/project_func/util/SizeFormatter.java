/*
 * Converts byte counts to readable form, either a two-decimal string or a StorageSize with unit
 * and scaled value, using 1024-based thresholds.
 */
package com.teldefen.project_func.util;

import com.teldefen.project_func.struct.StorageSize;

public class SizeFormatter {
    public static String formatSize(long bytes) {
        long megaByte = 1024 * 1024;
        // 1024 * 1024 * 1024 is 2^30, which still fits in an int before widening to long.
        long gigaByte = 1024 * 1024 * 1024;

        if (bytes >= gigaByte) {
            return String.format("%.2f GB", (float) bytes / gigaByte);
        } else if (bytes >= megaByte) {
            return String.format("%.2f MB", (float) bytes / megaByte);
        } else if (bytes >= 1024) {
            return String.format("%.2f KB", (float) bytes / 1024);
        } else {
            // Below 1024 the count prints as a whole number: 512 gives "512 B", while 1536 gives
            // "1.50 KB".
            return String.format("%d B", bytes);
        }
    }

    /**
     * Same thresholds as formatSize. StorageSize.bytes is a float, so it holds byte counts exactly
     * only up to 16777216.
     */
    public static StorageSize toStorageSize(long bytes) {
        long megaByte = 1024 * 1024;
        long gigaByte = 1024 * megaByte;

        // Example: 3145728 bytes gives unit "MB" and size 3.0.
        StorageSize ss = new StorageSize();
        ss.bytes = bytes;

        if (bytes >= gigaByte) {
            ss.unit = "GB";
            ss.size = (float) bytes / gigaByte;
        } else if (bytes >= megaByte) {
            ss.unit = "MB";
            ss.size = (float) bytes / megaByte;
        } else if (bytes >= 1024) {
            ss.unit = "KB";
            ss.size = (float) bytes / 1024;
        } else {
            ss.unit = "B";
            ss.size = bytes;
        }

        return ss;

    }
}
