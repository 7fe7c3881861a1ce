/*
 * Receives the front and back whitelists once a load finishes.
 */
package com.teldefen.project_func.callback;

import java.util.List;

public interface WhiteListCallback {

    public void onListsLoaded(List<String> frontList, List<String> backList);
}
