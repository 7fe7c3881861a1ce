/*
 * Static, mutable strings naming this build's model, product code, vendor, sub-code, revision and
 * upgrade version.
 */
package com.teldefen.update;

public class BuildInfo {
	public static String model			= "A10s";
	/** 产品编码 */
	public static String productCode	= "0001";
	/** 厂商 */
	public static String vendor 		= "acme";	
	/** 子编号 */
	public static String subCode		= "0000";
	/** 软件版本 */
	public static String revision 		= "0001";
	/** 升级版本号 */
	public static String version 		= "4.0.3";

}
