/*
 * Turns DataObject rows and update queries into INSERT and UPDATE statements that DBUtilities
 * runs, one statement per row or query.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes DataObjects and update queries to the store.
 */
public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** Inserts every row of the DataObject. */
	public void add(DataObject dObj) throws Exception {
		for (Row row : dObj.getRows()) {
			// keySet and values of the same map iterate in the same order, so column names line up
			// with values; e.g. NAME, DESCRIPTION gives "(NAME, DESCRIPTION) VALUES (?, ?)".
			String columns = String.join(", ", row.getColumns().keySet());
			String marks = String.join(", ", Collections.nCopies(row.getColumns().size(), "?"));
			DBUtilities.getInstance().execute("INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", row.getColumns().values().toArray());
		}
	}

	public void update(UpdateQueryImpl query) throws Exception {
		List<Object> params = new ArrayList<>(query.getUpdateColumns().values());
		params.addAll(query.getCriteria().getValues());
		// Keys A and B give "A = ?, B = ?"; SET values are bound before the criteria values,
		// matching the order of the placeholders.
		String set = String.join(" = ?, ", query.getUpdateColumns().keySet()) + " = ?";
		DBUtilities.getInstance().execute("UPDATE " + query.getTableName() + " SET " + set + " WHERE " + query.getCriteria().toSQL(), params.toArray());
	}
}
