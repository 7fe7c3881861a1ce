/*
 * Receives the latest connectivity result from a network state watcher.
 */
package com.teldefen.project_func.callback;

public interface NetStateListener {

    public void onStateChanged(boolean isConnected);
}
