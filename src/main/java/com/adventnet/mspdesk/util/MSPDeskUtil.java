/*
 * Helpers for MSP desk templates and departments: one reads the additional field keys from a
 * module's table, the other finds a site's unassigned department, both through DBUtilities.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class MSPDeskUtil {
	/** The name of the department every site has for its unassigned contacts. */
	public static final String UNASSIGNED_DEPARTMENT = "Unassigned";
	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The template's field lists of the module; position 13 holds the keys of the module's
	 * additional fields, from its table (e.g. AccountAdditionalField).
	 */
	public ArrayList<Object> getCustomModuleFieldsForTemplate(String module, boolean isIntegration) throws Exception {
		Vector<String> additionalFields = new Vector<>();
		// The table name is the module name with "AdditionalField" appended, so an unknown module
		// makes the query throw.
		for (Object[] row : DBUtilities.getInstance().query("SELECT FIELDKEY FROM " + module + "AdditionalField")) {
			additionalFields.add((String) row[0]);
		}
		// Fourteen null slots make index 13 valid for set; every other position stays null.
		ArrayList<Object> fields = new ArrayList<>(Collections.nCopies(14, null));
		fields.set(13, additionalFields);
		return fields;
	}

	public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
		// Null when the site has no department with that name.
		return (Long) DBUtilities.getInstance().queryValue("SELECT DEPTID FROM DepartmentDefinition WHERE SITEID = ? AND DEPTNAME = ?", siteId, UNASSIGNED_DEPARTMENT);
	}
}
