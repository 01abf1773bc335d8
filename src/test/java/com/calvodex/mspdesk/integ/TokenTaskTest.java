/*
 * Runs the integration task against a fresh desk and checks token-expiry warnings and OAuth 1
 * renewal. Each test steers the task through the product params and the OAuthRenewTime global
 * config, calls executeTask, and then reads the Notification and SystemLog tables and the stored
 * params.
 */
package com.calvodex.mspdesk.integ;

import static com.calvodex.mspdesk.integ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.task.MSPIntegrationTask;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.integrations.IntegrationUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TokenTaskTest {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Task task = new MSPIntegrationTask();
	private Path plugins;

	@BeforeEach
	void setUp() throws Exception {
		plugins = freshDesk();
	}

	/**
	 * Reads the arguments as name, value pairs: ("a", "1", "b", "2") sets a=1 and b=2 on the
	 * QuickBooksOnline product.
	 */
	private static void setParams(String... nameValues) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		IntegrationUtil.updateProductParams("QuickBooksOnline", params);
	}

	private static List<Object[]> notifications() throws Exception {
		// Ordered by id, so get(0) is the oldest notification.
		return rows("SELECT TITLE, CONTENT FROM Notification ORDER BY NOTIFICATIONID");
	}

	@Test
	void oauth2ExpiryWithinSevenDaysIsNotified() throws Exception {
		// Runs the full OAuth 2 connection, whose fresh token the first task run is expected to
		// warn about.
		connectQuickBooksOnline();
		long expiresAt = Long.parseLong(productParams("QuickBooksOnline").get("expires_at"));
		task.executeTask(new TaskContext());
		assertEquals(1, notifications().size());
		assertEquals("The Access Token you were using to connect with QuickBooksOnline company \"Sample Cleaning Co\" will expire at "
				+ ServiceDeskUtil.getDateAsString(null, expiresAt, null) + ". Please reconnect to avoid sync failure", notifications().get(0)[1]);

		// Eight days out is past the seven-day window, so the count stays at 1.
		setParams("expires_at", String.valueOf(System.currentTimeMillis() + 8 * DAY));
		task.executeTask(new TaskContext());
		assertEquals(1, notifications().size(), "no warning for an expiry further away");

		Path productFile = plugins.resolve("QuickBooksOnline/conf/product.json");
		setParams("expires_at", "0");
		// The replace matches only the exact "enabled": true spacing used in the product file.
		Files.writeString(productFile, Files.readString(productFile).replace("\"enabled\": true", "\"enabled\": false"));
		task.executeTask(new TaskContext());
		assertEquals(1, notifications().size(), "nothing while every module is disabled");
	}

	@Test
	void oauth1TokenIsRenewedInsideTheWindow() throws Exception {
		setParams("access_token", "qbo1-sample-access-token", "access_token_secret", "qbo1-sample-token-secret");
		// A renew time one day past puts the token inside the renewal window.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OAuthRenewTime", "QBOnline", String.valueOf(System.currentTimeMillis() - DAY));
		task.executeTask(new TaskContext());

		Map<String, String> params = productParams("QuickBooksOnline");
		assertNotEquals("qbo1-sample-access-token", params.get("access_token"));
		assertNotEquals("qbo1-sample-token-secret", params.get("access_token_secret"));
		assertEquals("OAuth Renewal Success", rows("SELECT TITLE FROM SystemLog").get(0)[0]);
		long renewTime = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("OAuthRenewTime", "QBOnline"));
		// Expected now + 150 × 86,400,000 ms, within a one-minute tolerance.
		assertEquals(System.currentTimeMillis() + 150 * DAY, renewTime, 60_000);
		assertTrue(notifications().isEmpty());
	}

	@Test
	void oauth1RenewalFailureAndTheRulesItRestsOn() throws Exception {
		// The QuickBooksOnline product JSON should read as OAuth 1; a params entry of type headers
		// carrying an Authorization header reads as OAuth 2.
		assertEquals(1, MSPIntegrationTask.getOAuthVersion(IntegrationUtil.getIntegJSON("QuickBooksOnline")));
		JSONObject headers = new JSONObject("{\"product\":{\"params\":[{\"Name\":\"Authorization\",\"Value\":\"Bearer x\",\"Type\":\"headers\"}]}}");
		assertEquals(2, MSPIntegrationTask.getOAuthVersion(headers));

		setParams("access_token", "unknown-token", "access_token_secret", "unknown-secret");
		// With no OAuthRenewTime stored, the task should make no call and so write no log row.
		task.executeTask(new TaskContext());
		assertTrue(rows("SELECT * FROM SystemLog").isEmpty(), "no renew time stored: no call");

		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OAuthRenewTime", "QBOnline", String.valueOf(System.currentTimeMillis() + DAY));
		task.executeTask(new TaskContext());
		assertTrue(rows("SELECT * FROM SystemLog").isEmpty(), "renew time not reached: no call");

		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OAuthRenewTime", "QBOnline", String.valueOf(System.currentTimeMillis() - DAY));
		// This time the call is made; the reconnect endpoint does not know this token and answers
		// ErrorCode 270, logged as code:message.
		task.executeTask(new TaskContext());
		assertArrayEquals(new Object[] {"OAuth Renewal Failure", "270:OAuth Token rejected"}, rows("SELECT TITLE, DESCRIPTION FROM SystemLog").get(0));
		// A failed renewal leaves the stored token unchanged.
		assertEquals("unknown-token", productParams("QuickBooksOnline").get("access_token"));
		assertTrue(notifications().get(0)[1].toString().contains("Error : 270:OAuth Token rejected."));
	}
}
