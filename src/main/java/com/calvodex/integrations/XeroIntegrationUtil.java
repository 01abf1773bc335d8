/*
 * Completes a Xero OAuth 2 connection in two calls that must run in order.
 * accessTokenGeneratorXero turns the authorization code into a bearer token, a refresh token and
 * an expiry, and stores them in the Xero product params. getTenants then reads that stored
 * Authorization, fetches the connections and stores the first tenant's id and name. Both calls go
 * through IntegrationUtil.makeAPICall, treat any status other than "200" as failure and throw with
 * the response body.
 */
package com.calvodex.integrations;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects Xero: the authorization code for tokens, then the connection's tenant, both stored in
 * the Xero settings.
 */
public class XeroIntegrationUtil {

	/** Exchanges the code for tokens and stores them; a failure throws with Xero's answer. */
	public static void accessTokenGeneratorXero(String code) throws Exception {
		HashMap<String, String> client = IntegrationUtil.getProductParams("Xero", List.of("client_id", "client_secret"));
		// HTTP Basic credentials for the token endpoint: the client id and secret joined by a
		// colon, then Base64-encoded.
		String auth = "Basic " + Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> form = new HashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		// Built from the desk's web URL and the Xero callback servlet path, so it names the same
		// callback the server maps.
		form.put("redirect_uri", HdNotificationUtil.getInstance().getWebURL() + "/servlet/XeroOAuth2Servlet");
		HashMap<String, String> respMap = IntegrationUtil.makeAPICall("https://identity.xero.com/connect/token", IntegrationConstants.HttpRequestMethods.POST.toString(), form, null, auth, null);
		if (!"200".equals(respMap.get("StatusCode"))) {
			throw new Exception(respMap.get("Response"));
		}
		JSONObject keys = new JSONObject(respMap.get("Response"));
		HashMap<String, String> params = new HashMap<>();
		params.put("Authorization", "Bearer " + keys.getString("access_token"));
		params.put("refresh_token", keys.getString("refresh_token"));
		// Absolute expiry in epoch milliseconds: an expires_in of 1800 seconds received at time t
		// is stored as t + 1,800,000.
		params.put("expires_at", String.valueOf(System.currentTimeMillis() + keys.getLong("expires_in") * 1000));
		IntegrationUtil.updateProductParams("Xero", params);
		// Records Authorization's param type as headers; the other stored params keep their type.
		IntegrationUtil.updateProductParamType("Xero", "Authorization", "headers");
	}

	/** Stores the tenant of the connection; no connection throws. */
	public static void getTenants() throws Exception {
		// Needs accessTokenGeneratorXero to have stored Authorization first; the stored value
		// already carries the Bearer prefix.
		String authorization = IntegrationUtil.getProductParams("Xero", List.of("Authorization")).get("Authorization");
		HashMap<String, String> respMap = IntegrationUtil.makeAPICall("https://api.xero.com/connections", IntegrationConstants.HttpRequestMethods.GET.toString(), null, null, authorization, "application/json");
		if (!"200".equals(respMap.get("StatusCode"))) {
			throw new Exception(respMap.get("Response"));
		}
		JSONArray connections = new JSONArray(respMap.get("Response"));
		if (connections.isEmpty()) {
			throw new Exception("No Xero organisation is connected");
		}
		HashMap<String, String> params = new HashMap<>();
		// Only the first connection is kept; when several organisations are connected, the rest
		// are ignored.
		params.put("Xero-tenant-id", connections.getJSONObject(0).getString("tenantId"));
		params.put("TenantName", connections.getJSONObject(0).getString("tenantName"));
		IntegrationUtil.updateProductParams("Xero", params);
	}
}
