/*
 * Holds desk-wide checks read from GlobalConfig through GlobalConfigUtil, writes SystemLog rows
 * and formats times.
 */
package com.adventnet.servicedesk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Desk-wide settings and the system log.
 */
public class ServiceDeskUtil {
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public void populateSystemLog(String module, String component, String title, String description, int severity, int logType) throws Exception {
		// LOGTIME is the current epoch milliseconds at the moment the row is written.
		DBUtilities.getInstance().execute("INSERT INTO SystemLog (MODULE, COMPONENT, TITLE, DESCRIPTION, SEVERITY, LOGTYPE, LOGTIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
				module, component, title, description, severity, logType, System.currentTimeMillis());
	}

	/**
	 * The time formatted with the given pattern, or "MMM d, yyyy hh:mm a" when it is null; the
	 * default value when there is no time.
	 */
	public static String getDateAsString(String pattern, Long time, String defaultValue) {
		if (time == null) {
			return defaultValue;
		}
		// Formatting uses the JVM's default time zone and locale; hh with a gives a 12-hour clock,
		// e.g. 03:05 PM.
		return new SimpleDateFormat(pattern == null ? "MMM d, yyyy hh:mm a" : pattern).format(new Date(time));
	}

	/** True when the desk's edition is SCP rather than MSP. */
	public static boolean isSCPLicense() throws Exception {
		// A missing Edition setting counts as MSP.
		return "SCP".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Edition", "Desk"));
	}

	public boolean isModuleEnabled(String module) throws Exception {
		// Only the text "true", in any case, enables a module; a missing setting gives false.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "Module"));
	}

	public boolean isSiteEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SiteEnabled", "Desk"));
	}
}
