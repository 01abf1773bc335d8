/*
 * Reads and rewrites each product's product.json, and makes HTTP calls to product APIs. Every
 * write reads the file fresh, changes it and writes it back whole. The static synchronized methods
 * share the class lock, so such updates do not interleave. refreshToken combines both: it calls
 * the token endpoint through makeAPICall and stores the new tokens with updateProductParams.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings of the integrated products (plugins/<Product>/conf/product.json) and the calls to
 * their APIs.
 */
public class IntegrationUtil {

	private static File productFile(String product) {
		// E.g. product P gives plugins/P/conf/product.json under the default plugin folder.
		return new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "conf" + File.separator + "product.json");
	}

	public static synchronized JSONObject getIntegJSON(String product) throws IOException {
		// Read from disk on each call, so callers see the latest saved settings, and changes to
		// the returned object stay unsaved until saveIntegJSON.
		return new JSONObject(Files.readString(productFile(product).toPath()));
	}

	static synchronized void saveIntegJSON(String product, JSONObject integJSON) throws IOException {
		// Written indented by two spaces, replacing the whole file.
		Files.writeString(productFile(product).toPath(), integJSON.toString(2));
	}

	/** Name to Value of the product params asked for that it has. */
	public static HashMap<String, String> getProductParams(String product, List<String> names) throws IOException {
		HashMap<String, String> values = new HashMap<>();
		JSONArray params = getIntegJSON(product).getJSONObject("product").getJSONArray("params");
		for (int i = 0; i < params.length(); i++) {
			JSONObject param = params.getJSONObject(i);
			// Names without a matching param are left out of the result rather than mapped to
			// null.
			if (names.contains(param.getString("Name"))) {
				values.put(param.getString("Name"), param.getString("Value"));
			}
		}
		return values;
	}

	/** Sets each param's Value; a param the product lacks is added with Type default. */
	public static synchronized void updateProductParams(String product, HashMap<String, String> values) throws IOException {
		JSONObject integJSON = getIntegJSON(product);
		JSONArray params = integJSON.getJSONObject("product").getJSONArray("params");
		values.forEach((name, value) -> findParam(params, name).put("Value", value));
		saveIntegJSON(product, integJSON);
	}

	public static synchronized void updateProductParamType(String product, String name, String type) throws IOException {
		JSONObject integJSON = getIntegJSON(product);
		findParam(integJSON.getJSONObject("product").getJSONArray("params"), name).put("Type", type);
		saveIntegJSON(product, integJSON);
	}

	private static JSONObject findParam(JSONArray params, String name) {
		for (int i = 0; i < params.length(); i++) {
			// Every param needs a Name, else getString throws; the first match wins.
			if (params.getJSONObject(i).getString("Name").equals(name)) {
				return params.getJSONObject(i);
			}
		}
		// The new param is appended to the array, so saving the product JSON keeps it.
		JSONObject param = new JSONObject().put("Name", name).put("Value", "").put("Type", "default");
		params.put(param);
		return param;
	}

	/**
	 * Calls the URL and gives its "StatusCode" and "Response" (the error body too). Params are
	 * sent form-encoded, else the body with the content type.
	 */
	public static HashMap<String, String> makeAPICall(String url, String method, HashMap<String, String> params, String body, String authorization, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		if (params != null) {
			StringJoiner form = new StringJoiner("&");
			params.forEach((name, value) -> {
				if (value != null) {
					// Null values are skipped; names and values are UTF-8 URL-encoded, e.g. a
					// space becomes +.
					form.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
				}
			});
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Params take precedence: their form text replaces any body given, and the form
			// content type replaces contentType.
			body = form.toString();
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Sends the request; a connection failure throws IOException here rather than giving a
		// status.
		int status = connection.getResponseCode();
		HashMap<String, String> result = new HashMap<>();
		result.put("StatusCode", String.valueOf(status));
		// The error stream can be null, e.g. for an error sent with no body, which gives an empty
		// Response.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			result.put("Response", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return result;
	}

	/**
	 * Null while the QuickBooks Online access token is valid; else it is refreshed, the new values
	 * are stored and the new "Bearer ..." authorization is given.
	 */
	public static String refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) throws Exception {
		// expires_at is epoch milliseconds; a null value always forces a refresh.
		if (expires_at != null && Long.parseLong(expires_at) > System.currentTimeMillis()) {
			return null;
		}
		HashMap<String, String> form = new HashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refresh_token);
		// HTTP Basic credentials: the client id and secret joined by a colon and Base64-encoded.
		String auth = "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> respMap = makeAPICall("https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer", IntegrationConstants.HttpRequestMethods.POST.toString(), form, null, auth, null);
		if (!"200".equals(respMap.get("StatusCode"))) {
			throw new Exception("QuickBooksOnline token refresh failed : " + respMap.get("Response"));
		}
		JSONObject keys = new JSONObject(respMap.get("Response"));
		HashMap<String, String> params = new HashMap<>();
		params.put("Authorization", "Bearer " + keys.getString("access_token"));
		params.put("refresh_token", keys.getString("refresh_token"));
		// expires_in is in seconds, so 3600 sets expires_at to now plus 3,600,000 ms.
		params.put("expires_at", String.valueOf(System.currentTimeMillis() + keys.getLong("expires_in") * 1000));
		params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis() + keys.getLong("x_refresh_token_expires_in") * 1000));
		// Also stores the Bearer value as the Authorization param, always under the
		// QuickBooksOnline product.
		updateProductParams("QuickBooksOnline", params);
		return params.get("Authorization");
	}
}
