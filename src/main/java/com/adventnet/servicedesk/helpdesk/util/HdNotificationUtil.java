/*
 * Gives the desk's web URL from a system property, falling back to a localhost address when the
 * property is unset.
 */
package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil {
	private static final HdNotificationUtil INSTANCE = new HdNotificationUtil();

	public static HdNotificationUtil getInstance() {
		return INSTANCE;
	}

	/** The desk's web URL (system property backend.weburl). */
	public String getWebURL() {
		return System.getProperty("backend.weburl", "http://localhost:8080");
	}
}
