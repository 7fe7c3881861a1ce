/*
 * String and package helpers: blank checks that treat spaces-only text as empty, equality in which
 * two blanks count as equal, package-list membership, and reading a channel name from the app's
 * meta-data.
 */
package com.teldefen.project_func.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class StringUtils {
    /**
     * null and "  " compare equal, while a blank string never equals a non-blank one.
     */
    public static final boolean isEqualOrBothEmpty(String lString, String rString) {
        if ((isBlank(lString) && isBlank(rString)) || (!isBlank(lString) && !isBlank(rString) && lString.equals(rString))) {
            return true;
        }

        return false;
    }

    /**
     * Only space characters are removed, so text made of tabs or newlines is not blank.
     */
    public static final boolean isBlank(String lString) {
        if (lString == null || lString.length() <= 0
                || lString.replace(" ", "").equals("")) {
            return true;
        }
        return false;
    }

    /**
     * The string is not trimmed, so " {}" fails while "{}" passes.
     */
    public static final boolean isBraceWrapped(String lString) {
        if (!isBlank(lString)) {
            if (lString.startsWith("{") && lString.endsWith("}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * "com.teldefen.greatmaster" always counts as listed, even with a null or empty list. A blank
     * name matches a blank entry.
     */
    public static boolean hasItem(String packageName, List<String> whiteList) {
        boolean result = false;

        // A blank name takes this branch and is compared only with the special package name, so
        // the list is not consulted and the result is false.
        if (isBlank(packageName)
                || (whiteList == null || whiteList.size() <= 0)) {
            if (isEqualOrBothEmpty(packageName, "com.teldefen.greatmaster")) {
                result = true;
            }
        } else {
            for (String mItem : whiteList) {

                Logger.logDebug("StringUtils", "======== hasItem mItem:" + mItem);
                if (isEqualOrBothEmpty(packageName, mItem)) {
                    result = true;
                    break;
                } else if (isEqualOrBothEmpty(packageName, "com.teldefen.greatmaster")) {
                    result = true;
                    break;
                }

            }
        }

        return result;

    }


    /**
     * Reads APK_CHANNEL from the application meta-data. If the app has no meta-data, the exception
     * is caught, and that case or a blank value gives "android".
     */
    public static String getApkChannel(Context context) {
        String channel = "";

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            channel = ai.metaData.getString("APK_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isBlank(channel)) {
            channel = "android";
        }

        return channel;
    }
}
