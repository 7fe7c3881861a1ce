/*
 * Callbacks from UpgradeChecker: a boolean check result, and status 2 or 3 once retries run out.
 */
package com.teldefen.update;

public interface UpgradeListener {

	public void onUpgradeResult(boolean result);

	public void onStatus(int status);
}
