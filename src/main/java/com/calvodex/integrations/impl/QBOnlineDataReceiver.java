/*
 * Builds a QuickBooks Online create request from field values collected one at a time. initialize
 * clears fieldMap, setFields adds each pair, and send posts fieldMap as a JSON body through
 * sendRequest, then wraps the entity in the answer as a RecordImpl. sendRequest reads all its
 * settings from the product params. It uses the Authorization returned by
 * IntegrationUtil.refreshToken when that is non-null, else the stored one.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationConstants;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends a record's fields to QuickBooks Online as an entity of the module, e.g. an invoice.
 */
public class QBOnlineDataReceiver implements DataReceiver {
	/**
	 * Supplies the product name for the stored params, and the module name for both the URL path
	 * and the answer's key.
	 */
	protected IntegrationContext context = null;
	private HashMap<String, Object> fieldMap = new HashMap<>();

	public QBOnlineDataReceiver(IntegrationContext context) {
		this.context = context;
	}

	@Override
	public void initialize(String operation) throws Exception {
		// A fresh map per operation keeps the fields of an earlier record out of the next body.
		fieldMap = new HashMap<>();
	}

	@Override
	public void setFields(String fieldName, String fieldValue) throws Exception {
		fieldMap.put(fieldName, fieldValue);
	}

	@Override
	public void setRecord(Record record) throws Exception {
	}

	public HashMap<String, Object> getFieldMap() {
		return fieldMap;
	}

	/** The created entity, e.g. the Invoice's Id and DocNumber, as a record. */
	@Override
	public Record send() throws Exception {
		// The answer nests the entity under the module name, e.g. {"Invoice": {...}}; when that
		// key is missing, send returns an empty record instead of failing.
		JSONObject entity = new JSONObject(sendRequest()).optJSONObject(context.getModuleName());
		return entity == null ? new RecordImpl() : new RecordImpl(entity);
	}

	/**
	 * A subclass may override this to reshape the body; by default it is fieldMap as one flat JSON
	 * object, encoded in UTF-8.
	 */
	protected byte[] getRequestBody() throws Exception {
		return new JSONObject(fieldMap).toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Posts the request body to the module's endpoint of the connected company with the stored
	 * authorization, refreshed first when it has expired. Anything but 200 throws.
	 */
	public String sendRequest() throws Exception {
		String body = new String(getRequestBody(), StandardCharsets.UTF_8);
		HashMap<String, String> params = IntegrationUtil.getProductParams(context.getProductName(),
				List.of("base_url", "realm_id", "Authorization", "expires_at", "consumer_key", "consumer_secret", "refresh_token"));
		// A null result makes the call below fall back to the stored Authorization.
		String refreshed = IntegrationUtil.refreshToken(params.get("expires_at"), params.get("consumer_key"), params.get("consumer_secret"), params.get("refresh_token"));
		String url = "https://" + params.get("base_url") + "/v3/company/" + params.get("realm_id") + "/" + context.getModuleName().toLowerCase();
		HashMap<String, String> respMap = IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.POST.toString(), null, body,
				refreshed == null ? params.get("Authorization") : refreshed, "application/json");
		if (!"200".equals(respMap.get("StatusCode"))) {
			throw new Exception("QuickBooksOnline answered " + respMap.get("StatusCode") + " : " + respMap.get("Response"));
		}
		return respMap.get("Response");
	}
}
