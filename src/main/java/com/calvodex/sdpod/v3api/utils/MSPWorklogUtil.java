/*
 * A singleton that reads worklog type ids and names from WorkLogTypeDefinition, as either an
 * id-to-name or a name-to-id map.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.HashMap;

public class MSPWorklogUtil {
	private static final MSPWorklogUtil INSTANCE = new MSPWorklogUtil();

	public static MSPWorklogUtil getInstance() {
		return INSTANCE;
	}

	/** Worklog type id to name. */
	public HashMap<Long, String> getAllWorkLogTypes() throws Exception {
		HashMap<Long, String> types = new HashMap<>();
		for (Object[] row : DBUtilities.getInstance().query("SELECT WORKLOGTYPEID, NAME FROM WorkLogTypeDefinition")) {
			// The casts need the query to return Long ids and String names.
			types.put((Long) row[0], (String) row[1]);
		}
		return types;
	}

	/** Worklog type name to id. */
	public HashMap<String, Long> getAllWorkLogTypesRevMap() throws Exception {
		HashMap<String, Long> types = new HashMap<>();
		// Built from the id map; when two types share a name, only the one iterated last, in
		// HashMap order, is kept.
		getAllWorkLogTypes().forEach((id, name) -> types.put(name, id));
		return types;
	}
}
