/*
 * Hands out a new, empty DataObject on each call, through a shared singleton instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}
}
