/*
 * Start/stop pair for components that register and release resources.
 */
package com.teldefen.project_func.callback;

public interface Lifecycle {

    public void start();

    public void stop();
}
