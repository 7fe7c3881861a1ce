/*
 * Installs the crash handler with an app identifier when the application process starts.
 */
package com.teldefen.greatmaster;

import android.app.Application;

import com.teldefen.crash.CrashHandler;

public class SysApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.install(this, "YOUR_APP_ID");
    }
}
