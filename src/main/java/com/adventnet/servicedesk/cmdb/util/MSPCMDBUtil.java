/*
 * Turns a date string into epoch milliseconds text, trying a date-time format first and then a
 * date format.
 */
package com.adventnet.servicedesk.cmdb.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MSPCMDBUtil {
	private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

	public static MSPCMDBUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses the date with the first of the two formats that fits it and gives epoch milliseconds
	 * text. An empty format is skipped; when none fits, the last ParseException is thrown.
	 */
	public String getFormattedDate(String dateTimeFormat, String dateFormat, String date) throws ParseException {
		// Thrown only when both formats are null or empty, since every failed parse replaces it.
		ParseException failure = new ParseException("No date format given for " + date, 0);
		for (String format : new String[] {dateTimeFormat, dateFormat}) {
			if (format == null || format.isEmpty()) {
				continue;
			}
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				// Strict parsing rejects an out-of-range day or month instead of rolling it over
				// into the next one.
				parser.setLenient(false);
				return String.valueOf(parser.parse(date).getTime());
			} catch (ParseException e) {
				failure = e;
			}
		}
		throw failure;
	}
}
