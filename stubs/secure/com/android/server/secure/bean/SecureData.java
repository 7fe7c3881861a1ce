/*
 * Stand-in for the TV box firmware's secure-file record, which can't be had here. Its layout is
 * the firmware's, so it reads no MAC from the bytes it is given.
 */
package com.android.server.secure.bean;

public class SecureData {
	public SecureData(byte[] data) {
	}

	public String getMac() {
		return null;
	}
}
