/*
 * Turns an update-list XML stream into a list of UpgradeInfo records using a pull parser. Each
 * xml_update element opens a new record, the child tags inside it fill its fields, and its closing
 * tag appends the record to the list. Tag names are matched ignoring case, and child tags met
 * outside an xml_update are skipped. Any parse, I/O or other error is logged and stops the loop,
 * so the caller gets only the records completed so far.
 */
package com.teldefen.update;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.teldefen.project_func.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateListParser {

	public static ArrayList<UpgradeInfo> parseUpdateList(InputStream xml) {
		// Stays null until the start-of-document event, so a failure before that event makes the
		// method return null rather than an empty list.
		ArrayList<UpgradeInfo> updateList = null;
		UpgradeInfo updateInfo = null;
		Boolean parsingUpdateFlag = false;
		
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = pullParserFactory.newPullParser();

			pullParser.setInput(xml, "utf-8");
			int eventType = pullParser.getEventType();

			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					updateList = new ArrayList<UpgradeInfo>();
					break;
				case XmlPullParser.START_TAG:
					String tagName = pullParser.getName();
					if (tagName.equalsIgnoreCase("xml_update")) {
						updateInfo = new UpgradeInfo();
						// The flag keeps field tags from being applied before the first xml_update
						// opens, when updateInfo would still be null.
						parsingUpdateFlag = true;
					} else if (parsingUpdateFlag) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the loop's next() moves past the whole child element.
						if (tagName.equalsIgnoreCase("NAME"))
							updateInfo.setName(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("DESCRIPTION"))
							updateInfo.setDescription(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("CUSTOMER_INFO"))
							updateInfo.setCustomerInfo(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("SOFTWARE_VERSION"))
							updateInfo.setSoftwareVersion(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("TIME"))
							updateInfo.setTime(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("HARDWARE_VERSION"))
							updateInfo.setHardwareVersion(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("FORCE")) {
							String force = pullParser.nextText();
							// Blank or single-space values count as 0 and text such as "2" becomes
							// 2, while a non-numeric value throws and ends the whole parse through
							// the catch below; MODE is read the same way.
							if (force!=null && !force.equals("") && !force.equals(" ") && force.length() > 0) {
								updateInfo.setForce(Integer.parseInt(force));
							} else {
								updateInfo.setForce(0);
							}
							
						} else if (tagName.equalsIgnoreCase("URL"))
							updateInfo.setUrl(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("URL_BAK"))
							updateInfo.setBackupUrl(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("MD5"))
							updateInfo.setMd5(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("FIXED_VERSION"))
							updateInfo.setFixedVersion(pullParser.nextText());
						else if (tagName.equalsIgnoreCase("MODE"))	
						{
							String mode = pullParser.nextText();
							if (mode!=null && !mode.equals("") && !mode.equals(" ") && mode.length() > 0) {
								updateInfo.setMode(Integer.parseInt(mode));
							} else {
								updateInfo.setMode(0);
							}
						}
							
					}
					break;
				case XmlPullParser.END_TAG:
					if (pullParser.getName().equalsIgnoreCase("xml_update")
							&& parsingUpdateFlag) {
						updateList.add(updateInfo);
						parsingUpdateFlag = false;
					}
					break;
				}

				eventType = pullParser.next();	
			}
		} catch (XmlPullParserException e) {
			Logger.logVerbose("Upgrade", "-----------------parserXml XmlPullParserException-----------------");
		} catch (IOException e) {
			Logger.logVerbose("Upgrade", "-----------------parserXml IOException-----------------");
		} catch (Exception e) {
			Logger.logVerbose("Upgrade", "-----------------parserXml Exception-----------------");
		}
		return updateList;
	}

}
