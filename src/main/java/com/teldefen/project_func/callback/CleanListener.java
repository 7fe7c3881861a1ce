/*
 * Callbacks for the stages of a clean: the start of loading process, cache and sdcard information,
 * the garbage size found, the start and end of each clean, and the stop of the whole function.
 */
package com.teldefen.project_func.callback;

import com.teldefen.project_func.struct.StorageSize;

public interface CleanListener {

    public void onStartLoadProcessInfo();

    public void onStartLoadCacheInfo();

    public void onStartLoadSdcardInfo();

    public void onGarbageSize(StorageSize storageSize);

    public void onStartCleanProcess();

    @Deprecated
    public void onCleanProcessEnd();

    public void onStartCleanCache();

    public void onCleanCacheEnd();

    public void onStartCleanSdcard();

    @Deprecated
    public void onCleanSdcardEnd();

    public void onFunctionStop();
}
