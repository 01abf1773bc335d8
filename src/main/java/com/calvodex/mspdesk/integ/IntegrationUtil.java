/*
 * A singleton that appends rows to IntegrationHistory.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.servicedesk.utils.DBUtilities;

public class IntegrationUtil {
	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	/** Records an operation on an integration in its history. */
	public void addHistory(String operation, boolean success, String product) throws Exception {
		// Writes one row per call, timestamped in epoch milliseconds; the tests read OPERATION and
		// SUCCESS back, e.g. add and true after a connect.
		DBUtilities.getInstance().execute("INSERT INTO IntegrationHistory (PRODUCTNAME, OPERATION, SUCCESS, HISTORYTIME) VALUES (?, ?, ?, ?)", product, operation, success, System.currentTimeMillis());
	}
}
