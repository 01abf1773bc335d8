/*
 * Stores account and user entities as JSON text in the DATA column of Account and Contact, plus a
 * few columns for lookup. invokeAPICall picks the saver by entity name, treating any entity other
 * than account as a user. It wraps either the saved JSON or a validation failure in an APIRequest
 * whose response_status says success or failed. merged supplies the starting JSON: the input
 * itself for ADD, or the stored JSON overlaid key by key with the input for UPDATE. The savers
 * read the helpdesk from MDHThreadLocal, so it must be set on the calling thread first.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v3 API for the "account" and "user" entities: ADD and UPDATE in the helpdesk of the current
 * thread. UPDATE merges the input into the stored entity.
 */
public class SDPAPIUtil {

	/**
	 * The options after the input are the API's request options; none changes an add or update
	 * of these entities.
	 */
	public static APIRequest invokeAPICall(String entity, Long id, EntityOperation operation, JSONObject input, Object... options) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject stored = "account".equals(entity) ? saveAccount(id, operation, input) : saveUser(id, operation, input);
			result.put("response_status", new JSONObject().put("status", "success"));
			result.put(entity, stored);
		} catch (IllegalArgumentException e) {
			result.put("response_status", new JSONObject().put("status", "failed").put("messages", new JSONArray().put(new JSONObject().put("message", e.getMessage()))));
		}
		return new APIRequest(result);
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
		// True only for a non-null request whose response_status.status is success; a result
		// without response_status throws.
		return apiRequest != null && "success".equals(apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getString("status"));
	}

	private static JSONObject merged(String table, String idColumn, Long id, EntityOperation operation, JSONObject input) throws Exception {
		// For ADD the input object itself is returned, so the savers' later puts of id and
		// default_site also change the caller's JSON.
		if (operation != EntityOperation.UPDATE) {
			return input;
		}
		Object data = DBUtilities.getInstance().queryValue("SELECT DATA FROM " + table + " WHERE " + idColumn + " = ?", id);
		// An UPDATE of an id that has no row fails as a validation error, e.g. No Account with id
		// 7.
		if (data == null) {
			throw new IllegalArgumentException("No " + table + " with id " + id);
		}
		JSONObject stored = new JSONObject(data.toString());
		// Shallow merge: an input key replaces the stored value whole, so a nested object such as
		// default_site is not merged field by field.
		input.keySet().forEach(key -> stored.put(key, input.get(key)));
		return stored;
	}

	/** An account needs a name unique in its helpdesk; a new one gets its default site. */
	private static JSONObject saveAccount(Long id, EntityOperation operation, JSONObject input) throws Exception {
		JSONObject account = merged("Account", "ACCOUNTID", id, operation, input);
		// A missing name and an empty name are both rejected.
		String name = account.optString("name", "");
		if (name.isEmpty()) {
			throw new IllegalArgumentException("Account name is mandatory");
		}
		Long helpdeskId = MDHThreadLocal.getHelpdeskId();
		// IS DISTINCT FROM compares ids null-safely. On ADD the id is null, so any account of the
		// same name in the helpdesk clashes; on UPDATE the account's own row is skipped.
		if (DBUtilities.getInstance().queryValue("SELECT ACCOUNTID FROM Account WHERE HELPDESKID = ? AND NAME = ? AND ACCOUNTID IS DISTINCT FROM ?", helpdeskId, name, id) != null) {
			throw new IllegalArgumentException("Account name already exists : " + name);
		}
		if (operation == EntityOperation.ADD) {
			// The insert returns the new ACCOUNTID, which the site insert and the UPDATE below
			// use.
			id = DBUtilities.getInstance().execute("INSERT INTO Account (HELPDESKID) VALUES (?)", helpdeskId);
			JSONObject site = account.optJSONObject("default_site");
			// The site takes default_site.name when given, else the account name; an account Acme
			// without default_site gets a site named Acme.
			String siteName = site != null && site.has("name") ? site.getString("name") : name;
			Long siteId = DBUtilities.getInstance().execute("INSERT INTO Site (ACCOUNTID, NAME, ISDEFAULT) VALUES (?, ?, TRUE)", id, siteName);
			// Each new default site gets an unassigned department.
			DBUtilities.getInstance().execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?)", MSPDeskUtil.UNASSIGNED_DEPARTMENT, siteId);
			// Rewritten so that the stored JSON keeps only the site's name.
			account.put("default_site", new JSONObject().put("name", siteName));
		}
		account.put("id", id);
		// ADD also runs this UPDATE, to fill NAME, LOGINURL and DATA on the row just inserted;
		// DATA includes the id.
		DBUtilities.getInstance().execute("UPDATE Account SET NAME = ?, LOGINURL = ?, DATA = ? WHERE ACCOUNTID = ?", name, account.optString("loginurl", null), account.toString(), id);
		return account;
	}

	/** A user needs a name; its account is account.id, else that of its department's site. */
	private static JSONObject saveUser(Long id, EntityOperation operation, JSONObject input) throws Exception {
		JSONObject user = merged("Contact", "CONTACTID", id, operation, input);
		if (user.optString("name", "").isEmpty()) {
			throw new IllegalArgumentException("User name is mandatory");
		}
		Object accountId = null;
		JSONObject account = user.optJSONObject("account");
		JSONObject department = user.optJSONObject("department");
		// account.id wins over department.id; with neither, the contact is stored with a null
		// account.
		if (account != null && account.has("id")) {
			accountId = account.getLong("id");
		} else if (department != null && department.has("id")) {
			// A department id with no matching row leaves the account null rather than failing.
			accountId = DBUtilities.getInstance().queryValue("SELECT S.ACCOUNTID FROM DepartmentDefinition D JOIN Site S ON S.SITEID = D.SITEID WHERE D.DEPTID = ?", department.getLong("id"));
		}
		if (operation == EntityOperation.ADD) {
			// Unlike account names, user names are not checked for duplicates.
			id = DBUtilities.getInstance().execute("INSERT INTO Contact (HELPDESKID) VALUES (?)", MDHThreadLocal.getHelpdeskId());
		}
		user.put("id", id);
		DBUtilities.getInstance().execute("UPDATE Contact SET ACCOUNTID = ?, EMAIL = ?, LOGINNAME = ?, DOMAIN = ?, DATA = ? WHERE CONTACTID = ?",
				accountId, user.optString("email_id", null), user.optString("login_name", null), user.optString("domain", null), user.toString(), id);
		return user;
	}
}
