/*
 * Logging calls with empty bodies: each one discards its tag and message.
 */
package com.teldefen.project_func.util;

public class Logger {

    public static void logVerbose(String tag, String info) {
    }

    public static void logDebug(String tag, String info) {
    }

    public static void logError(String tag, String info) {
    }

}
