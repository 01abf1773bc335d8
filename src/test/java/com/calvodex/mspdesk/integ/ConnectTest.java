/*
 * End-to-end tests of the QuickBooks Online and Xero OAuth 2 callbacks, run against a fresh desk
 * before each test. The success tests follow a full authorization and check that the callback page
 * closes its window. They also check the stored tokens, the company or tenant and the history row,
 * then replay the callback to show that a state and a code are each accepted only once. The
 * refusal tests show that a callback from an authorization not started in this session, or a
 * denial from the provider, redirects to AuthError.jsp and stores nothing.
 */
package com.calvodex.mspdesk.integ;

import static com.calvodex.mspdesk.integ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mspdesk.task.MSPIntegrationTask;
import com.calvodex.integrations.IntegrationUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectTest {

	@BeforeEach
	void setUp() throws Exception {
		freshDesk();
	}

	/**
	 * The expected redirect target of a refused callback, with the message URL-encoded in
	 * ErrorMsg.
	 */
	private static String authError(String message) {
		return WEB_URL + "/jsp/AuthError.jsp?module=AuthError&ErrorMsg=" + URLEncoder.encode(message, StandardCharsets.UTF_8);
	}

	@Test
	void quickBooksOnlineConnectStoresTheTokensAndTheCompany() throws Exception {
		String callback = authorize("QBOAuth2Servlet");
		// Taken before the callback, so the expiry check has a lower bound.
		long before = System.currentTimeMillis();
		// The page must be a single nonced script that closes the popup.
		assertTrue(body(open(callback)).matches("<script nonce=\\S+ type=\"text/javascript\">window.close\\(\\);</script>"));

		HashMap<String, String> params = productParams("QuickBooksOnline");
		assertEquals("Sample Cleaning Co", params.get("CompanyName"));
		assertEquals("9130350000000001", params.get("realm_id"));
		assertTrue(params.get("Authorization").startsWith("Bearer "));
		// The stored integration must report OAuth version 2.
		assertEquals(2, MSPIntegrationTask.getOAuthVersion(IntegrationUtil.getIntegJSON("QuickBooksOnline")));
		assertNotNull(params.get("refresh_token"));
		// Expects a token life of at least an hour: expires_at is at least before plus 3,600,000
		// ms.
		assertTrue(Long.parseLong(params.get("expires_at")) >= before + 3600_000);
		// The refresh token must outlive the access token.
		assertTrue(Long.parseLong(params.get("x_refresh_token_expires_at")) > Long.parseLong(params.get("expires_at")));
		assertArrayEquals(new Object[] {"add", true}, rows("SELECT OPERATION, SUCCESS FROM IntegrationHistory WHERE PRODUCTNAME = 'QuickBooksOnline'").get(0));

		// Replaying the same callback fails because its first use consumed the state.
		assertEquals(authError("The authorization was not started from this session"), open(callback).getHeaderField("Location"), "a state is used once");
		// Keeps only code=... from the used callback, to splice it into a new authorization whose
		// state is valid.
		String usedCode = callback.replaceFirst(".*(code=[^&]*).*", "$1");
		// With a valid state, the spent code is refused, and invalid_grant becomes the page body.
		assertEquals("{\"error\":\"invalid_grant\"}", body(open(authorize("QBOAuth2Servlet").replaceFirst("code=[^&]*", usedCode))), "a code is used once");
	}

	@Test
	void aCodeFromAnAuthorizationNotStartedInThisSessionIsRefused() throws Exception {
		// Callbacks taken straight from the providers' authorize endpoints, with state st, carry a
		// state this session never issued.
		String qbo = open("https://appcenter.intuit.com/connect/oauth2?response_type=code&state=st&client_id=ABsampleQBOClientId0001&redirect_uri=" + WEB_URL + "/servlet/QBOAuth2Servlet").getHeaderField("Location");
		String xero = open("https://login.xero.com/identity/connect/authorize?response_type=code&state=st&client_id=SAMPLEXEROCLIENTID0001&redirect_uri=" + WEB_URL + "/servlet/XeroOAuth2Servlet").getHeaderField("Location");
		assertEquals(authError("The authorization was not started from this session"), open(qbo).getHeaderField("Location"));
		assertEquals(authError("The authorization was not started from this session"), open(xero).getHeaderField("Location"));
		// Refused callbacks must leave no params and no history behind.
		assertNull(productParams("QuickBooksOnline").get("realm_id"));
		assertNull(productParams("Xero").get("Authorization"));
		assertTrue(rows("SELECT * FROM IntegrationHistory").isEmpty());
	}

	@Test
	void quickBooksOnlineDenialRedirectsToTheAuthErrorPage() throws Exception {
		HttpURLConnection denied = open(WEB_URL + "/servlet/QBOAuth2Servlet?error=access_denied");
		// A denial redirects with the provider's error and writes no history.
		assertEquals(302, denied.getResponseCode());
		assertEquals(authError("Message from QuickBooks Authorization Server : access_denied"), denied.getHeaderField("Location"));
		assertTrue(rows("SELECT * FROM IntegrationHistory").isEmpty());
	}

	@Test
	void xeroConnectStoresTheTokensAndTheTenant() throws Exception {
		String callback = authorize("XeroOAuth2Servlet");
		assertTrue(body(open(callback)).matches("<script nonce= \\S+ type=\"text/javascript\">window.close\\(\\);</script>"));

		HashMap<String, String> params = productParams("Xero");
		assertTrue(params.get("Authorization").startsWith("Bearer "));
		assertNotNull(params.get("refresh_token"));
		// The stored tenant is the first connection's tenantId, as getTenants keeps.
		assertEquals("a1b2c3d4-0000-4000-8000-000000000001", params.get("Xero-tenant-id"));
		assertArrayEquals(new Object[] {"add", true}, rows("SELECT OPERATION, SUCCESS FROM IntegrationHistory WHERE PRODUCTNAME = 'Xero'").get(0));

		// A replayed Xero callback is refused the same way as a QuickBooks one, with a 302 to
		// AuthError.
		HttpURLConnection reused = open(callback);
		assertEquals(302, reused.getResponseCode());
		assertEquals(authError("The authorization was not started from this session"), reused.getHeaderField("Location"));
		assertEquals(authError("Message from Xero Authorization Server : access_denied"), open(WEB_URL + "/servlet/XeroOAuth2Servlet?error=access_denied").getHeaderField("Location"));
	}
}
