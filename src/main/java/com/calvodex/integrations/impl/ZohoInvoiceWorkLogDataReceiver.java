/*
 * Turns collected fields into an invoice for the invoicing plugin. setFields gathers AccountId and
 * WorkLogDetails as text. send maps each worklog to a line item named after its worklog type,
 * posts the invoice with the stored invoices_url and Authorization, and keeps the raw answer in
 * responseData. initialize must run before each record so that fields and the last answer do not
 * carry over.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationConstants;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates an invoice of the invoicing plugin from an account's worklogs: AccountId and
 * WorkLogDetails (WorkLogTypeId, Quantity, WorkLogDescription, optional TotalCharge).
 */
public class ZohoInvoiceWorkLogDataReceiver implements DataReceiver {
	private IntegrationContext context = null;
	private HashMap<String, Object> fieldMap = new HashMap<>();
	private String responseData = null;

	public ZohoInvoiceWorkLogDataReceiver(IntegrationContext context) {
		this.context = context;
	}

	@Override
	public void initialize(String operation) throws Exception {
		fieldMap = new HashMap<>();
		// Cleared so that getResponseData never shows the answer to an earlier record.
		responseData = null;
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

	/** The plugin's answer to the last send. */
	public String getResponseData() {
		return responseData;
	}

	/** Posts the invoice to the plugin's invoices_url; an answer with a non-zero code throws. */
	@Override
	public Record send() throws Exception {
		// Read once per send; a WorkLogTypeId missing from this map gives a null name, which
		// JSONObject.put leaves out of the line item.
		HashMap<Long, String> workLogTypes = MSPWorklogUtil.getInstance().getAllWorkLogTypes();
		// WorkLogDetails arrives as JSON text; if the field was never set, toString on null throws
		// a NullPointerException.
		JSONArray workLogDetails = new JSONArray(fieldMap.get("WorkLogDetails").toString());
		JSONArray lineItems = new JSONArray();
		for (int i = 0; i < workLogDetails.length(); i++) {
			JSONObject workLog = workLogDetails.getJSONObject(i);
			JSONObject lineItem = new JSONObject();
			lineItem.put("name", workLogTypes.get(workLog.getLong("WorkLogTypeId")));
			// optString with a null default, like opt for TotalCharge, leaves the key out of the
			// line item when the worklog lacks it, since put drops null values.
			lineItem.put("description", workLog.optString("WorkLogDescription", null));
			// Quantity is required; get throws a JSONException when a worklog lacks it.
			lineItem.put("quantity", workLog.get("Quantity"));
			lineItem.put("item_total", workLog.opt("TotalCharge"));
			lineItems.put(lineItem);
		}
		JSONObject invoice = new JSONObject().put("customer_id", fieldMap.get("AccountId")).put("line_items", lineItems);
		HashMap<String, String> params = IntegrationUtil.getProductParams(context.getProductName(), List.of("invoices_url", "Authorization"));
		HashMap<String, String> respMap = IntegrationUtil.makeAPICall(params.get("invoices_url"), IntegrationConstants.HttpRequestMethods.POST.toString(), null, invoice.toString(),
				params.get("Authorization"), "application/json");
		// Stored before the code check, so the answer stays readable even when send throws.
		responseData = respMap.get("Response");
		JSONObject answer = new JSONObject(responseData);
		// Only a code of 0 succeeds; a missing code counts as -1 and fails, with the message or
		// else the whole answer.
		if (answer.optInt("code", -1) != 0) {
			throw new Exception(answer.optString("message", responseData));
		}
		// The answer's invoice object, with its values as text; getJSONObject throws if the object
		// is absent.
		return new RecordImpl(answer.getJSONObject("invoice"));
	}
}
