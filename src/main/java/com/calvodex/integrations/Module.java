/*
 * Reads one module's entry from product.json and keeps two pieces of run state beside it. The
 * first is a params map copied from the JSON at construction, which sync extends with run params;
 * the second is the start time of the current sync.
 */
package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module of an integrated product: its receiver, id field, params and sync times.
 */
public class Module {
	private final JSONObject moduleJSON;
	private final HashMap<String, String> params = new HashMap<>();
	private Long syncStartTime = null;

	Module(JSONObject moduleJSON) {
		this.moduleJSON = moduleJSON;
		JSONArray moduleParams = moduleJSON.optJSONArray("params");
		for (int i = 0; moduleParams != null && i < moduleParams.length(); i++) {
			// Each param needs string Name and Value; a repeated Name keeps the last Value.
			params.put(moduleParams.getJSONObject(i).getString("Name"), moduleParams.getJSONObject(i).getString("Value"));
		}
	}

	public String getName() {
		return moduleJSON.getString("name");
	}

	public boolean isEnabled() {
		// Accepts a boolean true or the text "true"; a missing enabled key throws.
		return moduleJSON.get("enabled").toString().equals("true");
	}

	public String getReceiver() {
		return moduleJSON.getString("receiver");
	}

	public String getIdField() {
		return moduleJSON.getString("idfield");
	}

	/** Name to Value, with the params given for this run. */
	public HashMap<String, String> getParams() {
		// The live map, not a copy, so changes stay on this Module object.
		return params;
	}

	public DataClass getSource() {
		return new DataClass(moduleJSON.optJSONObject("source"));
	}

	/** When the last sync of the module started, or null before the first. */
	public Long getLastSyncTime() {
		return moduleJSON.has("lastsynctime") ? moduleJSON.getLong("lastsynctime") : null;
	}

	public Long getSyncStartTime() {
		return syncStartTime;
	}

	void setSyncStartTime(Long syncStartTime) {
		this.syncStartTime = syncStartTime;
	}
}
