/*
 * Stand-in for the TV box firmware's secure-file API, which can't be had here. This host holds
 * no secure file, so SecurityGuard's MAC check finds none and refuses.
 */
package com.android.server.secure;

public class SecureFileUtil {
	private static SecureFileUtil instance = new SecureFileUtil();

	public static SecureFileUtil getInstatic() {
		return instance;
	}

	public boolean isSecureFileExist() {
		return false;
	}

	public byte[] readSecureFile() {
		return null;
	}
}
