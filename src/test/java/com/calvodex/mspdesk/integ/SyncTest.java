/*
 * Drives record syncs into a fresh desk and checks what they leave behind. Each test passes a JSON
 * array of source records to sync, which returns one string per record: either the saved record as
 * JSON, or a "Record N failed : ..." message with N counted from 1. The checks then read the saved
 * rows through rows and stored, and read the mapping properties files the sync writes into the
 * test's own plugin copy through mapping. setUp gives every test a new in-memory database and
 * plugin copy, so row counts and mapping lines start from nothing each time.
 */
package com.calvodex.mspdesk.integ;

import static com.calvodex.mspdesk.integ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.impl.MSPRequesterDataReceiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncTest {
	/**
	 * The per-test plugin copy that mapping reads the sync's properties files from.
	 */
	private Path plugins;

	@BeforeEach
	void setUp() throws Exception {
		plugins = freshDesk();
	}

	/**
	 * Reads the DATA column of the one row whose id column equals id, parsed as JSON. Callers pass
	 * a String or a Long, and toString plus Long.valueOf turns either into the numeric key. Only
	 * id is bound; table and column go straight into the SQL. get(0) throws when nothing matches,
	 * which fails the test.
	 */
	private static JSONObject stored(String table, String idColumn, Object id) throws Exception {
		return new JSONObject(rows("SELECT DATA FROM " + table + " WHERE " + idColumn + " = ?", Long.valueOf(id.toString())).get(0)[0].toString());
	}

	/**
	 * For example, QuickBooksOnline, WorkLogType and ItemUnitPrice.properties read
	 * QuickBooksOnline/WorkLogType/conf/ItemUnitPrice.properties.
	 */
	private String mapping(String product, String module, String file) throws Exception {
		return Files.readString(plugins.resolve(product + "/" + module + "/conf/" + file));
	}

	@Test
	void accountIsAddedThenUpdatedByItsMapping() throws Exception {
		// UDF_DATE1 is sent in upper case and udf_char9 is extra; the checks below expect the
		// first stored under udf_date1 and the second dropped.
		JSONObject added = new JSONObject(sync("QuickBooksOnline", "Account",
				"[{\"Id\": \"c1\", \"Account Name\": \"Acme Corp.\", \"Country\": \"INDIA\", \"udf_char1\": \"Retail\", \"UDF_DATE1\": \"2026-01-31\", \"udf_char9\": \"dropped\"}]").get(0));
		// The name lowercased with space and dot removed: "Acme Corp." gives "acmecorp".
		assertEquals("acmecorp", added.getString("LoginURL"));
		assertEquals("Account created through QuickBooksOnline Integration", added.getString("Description"));
		String accountId = added.getString("Account Id");
		JSONObject account = stored("Account", "ACCOUNTID", accountId);
		assertEquals(5, account.getJSONObject("country").getLong("id"));
		JSONObject udf = account.getJSONObject("accountudf_fields");
		assertEquals("Retail", udf.getString("udf_char1"));
		// Both sides parse in the JVM's default time zone, so the expected millis hold in any
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31").getTime(), udf.getLong("udf_date1"));
		assertFalse(udf.has("udf_char9"));
		// A c1=<account id> line pairs the source id with the desk id; the next sync of c1 is
		// expected to find it and update.
		assertTrue(mapping("QuickBooksOnline", "Account", "uniquemapping_QuickBooksOnline_MSP.properties").contains("c1=" + accountId));

		// Same Id c1, so this should update the account above rather than add one.
		JSONObject updated = new JSONObject(sync("QuickBooksOnline", "Account", "[{\"Id\": \"c1\", \"Account Name\": \"Renamed\", \"City\": \"Pune\", \"Country\": \"Atlantis\"}]").get(0));
		assertEquals(accountId, updated.getString("Account Id"));
		assertEquals("Acme Corp.", updated.getString("AccountName"), "an update keeps the stored name");
		assertEquals("Pune", stored("Account", "ACCOUNTID", accountId).getString("city"));
		assertEquals(5, stored("Account", "ACCOUNTID", accountId).getJSONObject("country").getLong("id"), "an unknown country is dropped");
		// A single Account row shows the second sync did not insert.
		assertEquals(1, rows("SELECT * FROM Account").size());
	}

	@Test
	void accountNameMatchesJoinUnmappedAccountsOnly() throws Exception {
		// Added with no Id, so this Gamma has no line in the unique mapping.
		String unmapped = new JSONObject(sync("QuickBooksOnline", "Account", "[{\"Account Name\": \"Gamma\"}]").get(0)).getString("Account Id");
		// c3 should take over the unmapped Gamma; c4 then finds Gamma already mapped and fails; c5
		// names an account not yet stored.
		List<String> results = sync("QuickBooksOnline", "Account",
				"[{\"Id\": \"c3\", \"Account Name\": \"Gamma\", \"City\": \"Oslo\"}, {\"Id\": \"c4\", \"Account Name\": \"Gamma\"}, {\"Id\": \"c5\", \"Account Name\": \"Delta\"}]");
		assertEquals(unmapped, new JSONObject(results.get(0)).getString("Account Id"));
		assertEquals("Oslo", stored("Account", "ACCOUNTID", unmapped).getString("city"));
		// Results follow input order, so c4 is the second result, reported as Record 2.
		assertTrue(results.get(1).startsWith("Record 2 failed : Trying to update while add operation. But AccountID already present in mapping"));
		assertEquals("Delta", new JSONObject(results.get(2)).getString("AccountName"));
		assertEquals(2, rows("SELECT * FROM Account").size());
	}

	@Test
	void contactIsAddedToItsAccountAndUpdatedByEmail() throws Exception {
		String accountId = new JSONObject(sync("QuickBooksOnline", "Account", "[{\"Id\": \"c1\", \"Account Name\": \"Acme\"}]").get(0)).getString("Account Id");
		// The test expects each added account to get a Site row; its SITEID anchors the department
		// inserted next.
		Long siteId = (Long) rows("SELECT SITEID FROM Site WHERE ACCOUNTID = ?", Long.valueOf(accountId)).get(0)[0];
		// execute is used here as giving the new DEPTID, which Ann's department is compared
		// against.
		Long sales = DBUtilities.getInstance().execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Sales', ?)", siteId);
		// Ann names her account and department; Bo gives only an account id.
		List<String> results = sync("QuickBooksOnline", "Requester", "["
				+ "{\"Id\": \"p1\", \"First Name\": \"Ann\", \"Middle Name\": \"B\", \"Last Name\": \"Lee\", \"E-Mail\": \"ann@acme.test\", \"Account Name\": \"Acme\", \"Department Name\": \"Sales\"},"
				+ "{\"Id\": \"p2\", \"E-Mail\": \"bo@acme.test\", \"Account Id\": \"" + accountId + "\"}]");

		JSONObject ann = new JSONObject(results.get(0));
		// First, middle and last name joined by single spaces: Ann, B, Lee gives "Ann B Lee".
		assertEquals("Ann B Lee", ann.getString("Full Name"));
		assertEquals(Long.valueOf(accountId), rows("SELECT ACCOUNTID FROM Contact WHERE CONTACTID = ?", ann.getLong("RequesterId")).get(0)[0]);
		assertEquals(sales, stored("Contact", "CONTACTID", ann.get("RequesterId")).getJSONObject("department").getLong("id"));

		JSONObject bo = new JSONObject(results.get(1));
		assertEquals("Contact Name not provided in QuickBooksOnline", bo.getString("Full Name"));
		// With no Department Name the contact should land in the site's Unassigned department,
		// found here by SITEID and name.
		assertEquals(rows("SELECT DEPTID FROM DepartmentDefinition WHERE SITEID = ? AND DEPTNAME = 'Unassigned'", siteId).get(0)[0],
				stored("Contact", "CONTACTID", bo.get("RequesterId")).getJSONObject("department").getLong("id"));

		// The approver check below relies on ServiceCatalog being on before this sync.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ServiceCatalog", "Module", "true");
		// p3 is a new source Id with Ann's e-mail, so it should update Ann; p4 names no account.
		results = sync("QuickBooksOnline", "Requester", "[{\"Id\": \"p3\", \"E-Mail\": \"ann@acme.test\", \"Account Name\": \"Acme\", \"Phone\": \"555\", \"Service Request Approver\": \"true\"}, {\"Id\": \"p4\", \"First Name\": \"Nobody\"}]");
		assertEquals(ann.getString("RequesterId"), new JSONObject(results.get(0)).getString("RequesterId"));
		assertEquals("true", new JSONObject(results.get(0)).getString("Service Request Approver"), "the approver flag is taken with ServiceCatalog on");
		assertEquals("555", stored("Contact", "CONTACTID", ann.get("RequesterId")).getString("phone"));
		assertTrue(stored("Contact", "CONTACTID", ann.get("RequesterId")).getBoolean("service_request_approver"));
		assertEquals("Record 2 failed : Accountname cannot be null", results.get(1));
		// Only Ann and Bo remain, so neither the update nor the failure added a contact.
		assertEquals(2, rows("SELECT * FROM Contact").size());
	}

	@Test
	void contactUnderScpTakesItsAccountDirectlyAndDatesUseTheSourceFormats() throws Exception {
		String accountId = new JSONObject(sync("QuickBooksOnline", "Account", "[{\"Account Name\": \"Beta\"}]").get(0)).getString("Account Id");
		// SCP holds for this one sync only; MSP is set back for the rest of the test.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Edition", "Desk", "SCP");
		JSONObject contact = new JSONObject(sync("QuickBooksOnline", "Requester", "[{\"Full Name\": \"Cy\", \"Account Name\": \"Beta\", \"Department Name\": \"Sales\"}]").get(0));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Edition", "Desk", "MSP");
		JSONObject stored = stored("Contact", "CONTACTID", contact.get("RequesterId"));
		// Under SCP the contact should hold the account as an object whose id is the account id.
		assertEquals(accountId, stored.getJSONObject("account").getString("id"));
		// No department is expected even though a Department Name was sent.
		assertFalse(stored.has("department"));

		// A receiver for the Requester module, built only to call getFormattedDate directly.
		Product product = new Product(IntegrationUtil.getIntegJSON("QuickBooksOnline"));
		MSPRequesterDataReceiver receiver = new MSPRequesterDataReceiver(new IntegrationContext(product, product.getModule("Requester")));
		// A stamp with an offset should come back as epoch millis in a String; the +00:00 fixes
		// the instant in any zone.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse("2026-03-04T05:06:07+00:00").getTime()), receiver.getFormattedDate("2026-03-04T05:06:07+00:00"));
		// A bare date should read as local midnight in the default zone.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-04").getTime()), receiver.getFormattedDate("2026-03-04"));
	}

	@Test
	void itemsBecomeWorklogTypes() throws Exception {
		List<String> results = sync("QuickBooksOnline", "WorkLogType", "[{\"Id\": \"i1\", \"NAME\": \"Consulting\", \"DESCRIPTION\": \"Hourly\", \"UnitPrice\": \"25\"}, {\"Id\": \"i2\", \"NAME\": \"Cabling\"}]");
		String id = new JSONObject(results.get(0)).getString("WORKLOGTYPEID");
		// Unit prices are kept in ItemUnitPrice.properties, keyed by source Id.
		assertTrue(mapping("QuickBooksOnline", "WorkLogType", "ItemUnitPrice.properties").contains("i1=25"));
		assertFalse(new JSONObject(results.get(1)).has("DESCRIPTION"), "a record keeps nothing of the one before");
		// With no UnitPrice the line should be exactly i2=, with an empty value.
		assertTrue(mapping("QuickBooksOnline", "WorkLogType", "ItemUnitPrice.properties").lines().anyMatch("i2="::equals));
		// A new source Id i7 that reuses the name Consulting.
		JSONObject updated = new JSONObject(sync("QuickBooksOnline", "WorkLogType", "[{\"Id\": \"i7\", \"NAME\": \"Consulting\", \"DESCRIPTION\": \"Per hour\"}]").get(0));
		assertEquals(id, updated.getString("WORKLOGTYPEID"), "a known name updates the type");
		// The new description is read back from the table, not only from the result.
		assertEquals("Per hour", rows("SELECT DESCRIPTION FROM WorkLogTypeDefinition WHERE WORKLOGTYPEID = ?", Long.valueOf(id)).get(0)[0]);
	}

	@Test
	void xeroItemCodesNameTheWorklogTypesAndTheXeroMappingDecidesTheUpdate() throws Exception {
		// Xero items are keyed by ItemID; x1 has an ItemCode and x2 has none.
		List<String> results = sync("Xero", "WorkLogType", "[{\"ItemID\": \"x1\", \"ItemCode\": \"XC-1\", \"NAME\": \"Cables\", \"UnitPrice\": \"10\"}, {\"ItemID\": \"x2\", \"NAME\": \"Repair\"}]");
		String id = new JSONObject(results.get(0)).getString("WORKLOGTYPEID");
		assertEquals("Repair", new JSONObject(results.get(1)).getString("NAME"), "an item without a code keeps its own name");
		assertTrue(mapping("Xero", "WorkLogType", "ItemCode.properties").lines().anyMatch("x2="::equals));
		// The stored NAME is the code XC-1, not the item's NAME Cables.
		assertEquals("XC-1", rows("SELECT NAME FROM WorkLogTypeDefinition WHERE WORKLOGTYPEID = ?", Long.valueOf(id)).get(0)[0]);
		assertTrue(mapping("Xero", "WorkLogType", "ItemCode.properties").contains("x1=XC-1"));
		assertTrue(mapping("Xero", "WorkLogType", "ItemUnitPrice.properties").contains("x1=10"));

		// Same ItemID x1 with a new code: the type should be found through the ItemID mapping and
		// renamed to XC-2.
		JSONObject renamed = new JSONObject(sync("Xero", "WorkLogType", "[{\"ItemID\": \"x1\", \"ItemCode\": \"XC-2\"}]").get(0));
		assertEquals(id, renamed.getString("WORKLOGTYPEID"));
		assertEquals("XC-2", renamed.getString("NAME"));
		// Still two types, so the rename added none.
		assertEquals(2, rows("SELECT * FROM WorkLogTypeDefinition").size());
	}
}
