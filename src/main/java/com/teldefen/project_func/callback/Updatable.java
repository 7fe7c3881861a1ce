/*
 * Single on-demand trigger for components that fetch or refresh data.
 */
package com.teldefen.project_func.callback;

public interface Updatable {

    public void load();
}
