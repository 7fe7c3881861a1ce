/*
 * Holds one app's package name, label, icon and cache size; only Label is readable from outside,
 * as the other fields are private and have no accessors.
 */
package com.teldefen.project_func.struct;

import android.graphics.drawable.Drawable;

public class CacheListItem {
	public String Label;
	private Drawable Icon;
	private String packageName;
	private long cacheSize;

	public CacheListItem(String packageName, String label, Drawable icon, long cacheSize) {
		this.cacheSize = cacheSize;
		this.packageName = packageName;
		this.Label = label;
		this.Icon = icon;
	}


}
