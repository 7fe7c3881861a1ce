/*
 * Loads cache and sdcard information and cleans processes, cache and sdcard, with one method for
 * each.
 */
package com.teldefen.project_func.callback;

public interface Cleaner {

    public void loadCacheInfo();

    public void loadSdcardInfo();

    public void cleanProcesses();

    public void cleanCache();

    public void cleanSdcard();
}
