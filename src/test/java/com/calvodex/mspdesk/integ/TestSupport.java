/*
 * Sets up a new desk for each test and wraps the calls the tests make on it. freshDesk copies the
 * plugins folder to a temp directory. Through system properties it points the back end at that
 * copy and at a new in-memory H2 database. It starts the remote services, and the integration
 * server only once per JVM. The other helpers open HTTP connections without following redirects,
 * read bodies, run syncs and query rows.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import remote.RemoteServices;

/** A fresh desk beside the running stand-in and back end, and the calls the tests make on it. */
class TestSupport {
	static final String WEB_URL = "http://localhost:18080";
	private static boolean serverStarted = false;
	/**
	 * Numbers the databases desk1, desk2 and so on, so no test sees another's rows.
	 */
	private static int desks = 0;

	/** A new store and a new copy of the shipped plugin settings. */
	static Path freshDesk() throws Exception {
		Path plugins = Files.createTempDirectory("plugins");
		// Files.walk yields a directory before its contents, so each directory is created before
		// the files in it are copied; the root maps onto the temp directory itself.
		try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, plugins.resolve(Path.of("plugins").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("backend.plugins", plugins.toString());
		// DB_CLOSE_DELAY=-1 keeps the H2 memory database alive after its last connection closes.
		System.setProperty("backend.db", "jdbc:h2:mem:desk" + (++desks) + ";DB_CLOSE_DELAY=-1");
		System.setProperty("backend.weburl", WEB_URL);
		RemoteServices.start();
		if (!serverStarted) {
			IntegrationServer.start();
			// The default cookie store lets HttpURLConnection carry the session cookie across the
			// authorize redirects.
			CookieHandler.setDefault(new CookieManager());
			serverStarted = true;
		}
		return plugins;
	}

	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The callback URL that the authorize address sends the user's browser to, once the servlet has started the authorization. */
	static String authorize(String servlet) throws Exception {
		// Two hops: the servlet redirects to the provider's authorize address, whose redirect
		// carries the code; that last Location is returned unopened.
		return open(open(WEB_URL + "/servlet/" + servlet).getHeaderField("Location")).getHeaderField("Location");
	}

	static String connectQuickBooksOnline() throws Exception {
		return body(open(authorize("QBOAuth2Servlet")));
	}

	static HashMap<String, String> productParams(String product) throws Exception {
		HashMap<String, String> values = new HashMap<>();
		JSONArray params = IntegrationUtil.getIntegJSON(product).getJSONObject("product").getJSONArray("params");
		params.forEach(param -> values.put(((JSONObject) param).getString("Name"), ((JSONObject) param).getString("Value")));
		return values;
	}

	static List<String> sync(String product, String module, String records, String... runParams) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		for (String param : runParams) {
			params.put(param.split("=")[0], param.split("=")[1]);
		}
		return IntegrationHandler.sync(product, module, new JSONArray(records), params);
	}

	static List<Object[]> rows(String sql, Object... params) throws Exception {
		return DBUtilities.getInstance().query(sql, params);
	}
}
