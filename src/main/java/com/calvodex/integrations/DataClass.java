/*
 * Wraps a module's source JSON and groups its params by Type.
 */
package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The source of a module's records, with its params.
 */
public class DataClass {
	private final JSONArray params;

	DataClass(JSONObject sourceJSON) {
		JSONArray sourceParams = sourceJSON == null ? null : sourceJSON.optJSONArray("params");
		// A missing source or params array yields an empty array, so getParams then returns an
		// empty map.
		this.params = sourceParams == null ? new JSONArray() : sourceParams;
	}

	/** Type to (Name to Value), e.g. get("default"). */
	public HashMap<String, HashMap<String, String>> getParams() {
		return groupByType(params);
	}

	static HashMap<String, HashMap<String, String>> groupByType(JSONArray params) {
		HashMap<String, HashMap<String, String>> grouped = new HashMap<>();
		for (int i = 0; i < params.length(); i++) {
			JSONObject param = params.getJSONObject(i);
			// Every param needs string Type, Name and Value, else getString throws; a repeated
			// Name within one Type keeps the last Value.
			grouped.computeIfAbsent(param.getString("Type"), type -> new HashMap<>()).put(param.getString("Name"), param.getString("Value"));
		}
		return grouped;
	}
}
