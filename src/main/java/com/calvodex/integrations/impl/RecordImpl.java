/*
 * A HashMap that serves as a Record, created empty or filled from a JSON object whose values are
 * turned into strings.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Record;

import java.util.HashMap;

import org.json.JSONObject;

public class RecordImpl extends HashMap<String, Object> implements Record {

	public RecordImpl() {
	}

	/** The JSON object's values as text; a JSON null stays null. */
	public RecordImpl(JSONObject json) {
		// Nested objects and arrays become their JSON text, so callers parse them again, as the
		// tests do with Line.
		json.keySet().forEach(key -> put(key, json.isNull(key) ? null : json.get(key).toString()));
	}

	@Override
	public Object getValue(String key) {
		return get(key);
	}
}
