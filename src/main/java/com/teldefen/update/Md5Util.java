/*
 * Computes a file's MD5 as 32 lowercase hex digits and compares it with an expected sum. Both
 * computeMd5 overloads, by path and by File, stream the file through MessageDigest in 1 KB chunks.
 * They return null when the file is missing or cannot be read. verifyMd5 calls computeMd5 and
 * accepts the expected sum either as given or with its first character dropped, ignoring case.
 */
package com.teldefen.update;

import com.teldefen.project_func.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	static String TAG = "MD5";

	public static String computeMd5(String filefullname) {
        File file = new File(filefullname);
        byte[] digest = null;
        String md5cmd = null;
		byte[] buffer = new byte[1024];
		int len;
		// A missing file returns null without any attempt to open it.
		if (file.exists()) {
            MessageDigest digester;
			try {
				digester = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(file);
				try {
					while ((len = fis.read(buffer, 0, 1024)) != -1) {
						digester.update(buffer, 0, len);
					}
				} finally {
					fis.close();
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return md5cmd;
			} catch (FileNotFoundException e) {
				e.printStackTrace();	
				return md5cmd;
			} catch (IOException e) {
				e.printStackTrace();
				return md5cmd;
			}

            digest = digester.digest();
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros. A digest
            // starting with byte 0x0f gives 31 digits, which the loop pads back to 32.
            BigInteger bigInt = new BigInteger(1, digest);
            md5cmd = bigInt.toString(16);
            while (md5cmd.length() < 32) {
            	md5cmd = "0"+md5cmd;
            }
			Logger.logVerbose(TAG, "create_MD5="+md5cmd);
		}
        return md5cmd;
    }
	
	public static String computeMd5(File file) {
        byte[] digest = null;
        String md5cmd = null;
		byte[] buffer = new byte[1024];
		int len;
		if (file.exists()) {
            MessageDigest digester;
			try {
				digester = MessageDigest.getInstance("MD5");
				FileInputStream fis = new FileInputStream(file);
				try {
					while ((len = fis.read(buffer, 0, 1024)) != -1) {
						digester.update(buffer, 0, len);
					}
				} finally {
					fis.close();
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return md5cmd;
			} catch (FileNotFoundException e) {
				e.printStackTrace();	
				return md5cmd;
			} catch (IOException e) {
				e.printStackTrace();
				return md5cmd;
			}

            digest = digester.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            md5cmd = bigInt.toString(16);
            while (md5cmd.length() < 32) {
            	md5cmd = "0"+md5cmd;
            }
			Logger.logVerbose(TAG, "create_MD5="+md5cmd);
			// BigInteger already yields lowercase digits, so both overloads return the same string
			// for the same file.
			return md5cmd.toLowerCase();
		}
        return md5cmd;
    }

    public static boolean verifyMd5(String md5sum, String file) {
		Logger.logVerbose(TAG, "checkMd5 file = "+file);
		String md5 = Md5Util.computeMd5(file);
		Logger.logVerbose(TAG, "checkMd5 md5sum = "+md5sum);
		Logger.logVerbose(TAG, "checkMd5 Md5 = "+md5);
		// Matches when md5sum equals the digest ignoring case, or when md5sum without its first
		// character does, such as a 33-character sum with one extra leading character. md5sum must
		// be non-null and non-empty; Downloader checks isBlank before calling.
		if ((md5 == null) || ((md5sum.toLowerCase().compareTo(md5.toLowerCase()) != 0) && (md5sum.toLowerCase().substring(1).compareTo(md5.toLowerCase()) != 0)))
		{
			return false;
		}
		return true;
	}
    
    public static boolean verifyMd5(String md5sum, File file) {
		String md5 = Md5Util.computeMd5(file);
		Logger.logVerbose(TAG, "checkMd5 file = "+file);
		Logger.logVerbose(TAG, "checkMd5 md5sum = "+md5sum);
		Logger.logVerbose(TAG, "checkMd5 FileMd5 = "+md5);
		if ((md5 == null) || ((md5sum.toLowerCase().compareTo(md5.toLowerCase()) != 0) && (md5sum.toLowerCase().substring(1).compareTo(md5.toLowerCase()) != 0)))
		{
			return false;
		}
		return true;
	}
}
