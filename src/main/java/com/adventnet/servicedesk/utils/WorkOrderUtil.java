/*
 * Records system errors as Notification rows and also writes them to the class's logger.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

public class WorkOrderUtil {
	private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	public static WorkOrderUtil getInstance() {
		return INSTANCE;
	}

	/** Stores a system error notification for the desk's administrators and logs it. */
	public void notifySystemError(String title, String content) throws Exception {
		DBUtilities.getInstance().execute("INSERT INTO Notification (TITLE, CONTENT, CREATEDTIME) VALUES (?, ?, ?)", title, content, System.currentTimeMillis());
		// Logged only after the insert succeeds; a failed insert throws before this line.
		logger.warning(title + " : " + content);
	}
}
