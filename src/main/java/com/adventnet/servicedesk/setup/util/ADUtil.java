/*
 * Converts a yyyy-MM-dd date into epoch milliseconds text, read as midnight in the JVM's default
 * time zone.
 */
package com.adventnet.servicedesk.setup.util;

import java.text.SimpleDateFormat;

public class ADUtil {
	private static final ADUtil INSTANCE = new ADUtil();

	public static ADUtil getInstance() {
		return INSTANCE;
	}

	/** A yyyy-MM-dd date as epoch milliseconds text. */
	public String convertToDateFormat(String date) throws Exception {
		return String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
	}
}
