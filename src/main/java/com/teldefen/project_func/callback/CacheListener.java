/*
 * Receives progress from scanning and cleaning. Cache loading reports each item with its own size
 * and the running total, then the whole collection. Sdcard loading reports size changes, and
 * process, cache and sdcard cleaning each get a start call and an end call.
 */
package com.teldefen.project_func.callback;

import com.teldefen.project_func.struct.CacheListItem;
import com.teldefen.project_func.struct.StorageSize;

import java.util.Collection;

public interface CacheListener {

    public void onCacheLoadStart();

    public void onCacheItemLoaded(CacheListItem item, StorageSize itemSize, StorageSize totalSize);

    public void onCacheLoadEnd(Collection items, StorageSize totalSize);

    public void onSdcardLoadStart();

    public void onSdcardSizeChanged(StorageSize storageSize);

    public void onTotalSizeChanged(StorageSize totalSize);

    public void onSdcardLoadEnd();

    public void onProcessCleanStart();

    public void onProcessCleanEnd();

    public void onCacheCleanStart();

    public void onCacheCleanEnd();

    public void onSdcardCleanStart();

    public void onSdcardCleanEnd();
}
