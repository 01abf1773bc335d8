/*
 * Reads and writes desk settings in GlobalConfig, where each category and parameter pair names one
 * value.
 */
package com.adventnet.servicedesk.utils;

/**
 * Desk settings kept in the GlobalConfig table, by parameter and category.
 */
public class GlobalConfigUtil {
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		// Null when the pair has no row.
		return (String) DBUtilities.getInstance().queryValue("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?", parameter, category);
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
		// MERGE with KEY updates the row for this category and parameter, or inserts one; the
		// values are bound category first.
		DBUtilities.getInstance().execute("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES (?, ?, ?)", category, parameter, value);
	}
}
