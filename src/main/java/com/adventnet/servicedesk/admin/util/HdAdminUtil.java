/*
 * Adds and renames worklog types in WorkLogTypeDefinition and hands each stored row back as a
 * DataObject. Both writes go through DBUtilities and then read the row again with getWorkLogType,
 * so the result shows what the store holds rather than the arguments.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Admin configurations; the worklog types ("worklogType") in WorkLogTypeDefinition.
 */
public class HdAdminUtil {
	private static final HdAdminUtil INSTANCE = new HdAdminUtil();

	public static HdAdminUtil getInstance() {
		return INSTANCE;
	}

	public DataObject addAdminConfiguration(String configType, String name, String description) throws Exception {
		// execute gives back the generated WORKLOGTYPEID, which the read-back needs.
		Long id = DBUtilities.getInstance().execute("INSERT INTO WorkLogTypeDefinition (NAME, DESCRIPTION) VALUES (?, ?)", name, description);
		return getWorkLogType(id);
	}

	public DataObject updateAdminConfiguration(String configType, String id, String name, String description, String isDeleted) throws Exception {
		// Long.valueOf throws NumberFormatException for an id that is not a whole number, before
		// anything is written.
		DBUtilities.getInstance().execute("UPDATE WorkLogTypeDefinition SET NAME = ?, DESCRIPTION = ? WHERE WORKLOGTYPEID = ?", name, description, Long.valueOf(id));
		return getWorkLogType(Long.valueOf(id));
	}

	/** The stored row: WORKLOGTYPEID, NAME, DESCRIPTION in that order. */
	private DataObject getWorkLogType(Long id) throws Exception {
		// get(0) throws when no row has this id, e.g. after updating an id that does not exist.
		Object[] stored = DBUtilities.getInstance().query("SELECT WORKLOGTYPEID, NAME, DESCRIPTION FROM WorkLogTypeDefinition WHERE WORKLOGTYPEID = ?", id).get(0);
		Row row = new Row("WorkLogTypeDefinition");
		row.set("WORKLOGTYPEID", stored[0]);
		row.set("NAME", stored[1]);
		row.set("DESCRIPTION", stored[2]);
		DataObject dObj = new DataObject();
		dObj.addRow(row);
		return dObj;
	}
}
