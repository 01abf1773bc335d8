/*
 * Wraps a result JSON so that callers reach it through er.getResultJSON, as SDPAPIUtil does to
 * build and check its answers.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * One call of the v3 API; er holds its response.
 */
public class APIRequest {
	/**
	 * isAPICallSuccessfull reads response_status through this field.
	 */
	public EntityResponse er;

	public APIRequest(JSONObject result) {
		this.er = new EntityResponse(result);
	}

	public static class EntityResponse {
		private final JSONObject result;

		EntityResponse(JSONObject result) {
			this.result = result;
		}

		/** The API's response JSON: response_status and the entity. */
		public JSONObject getResultJSON(EntityOperation operation) {
			return result;
		}
	}
}
