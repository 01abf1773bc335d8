/*
 * End-to-end tests of invoice export to QuickBooks Online and to the invoicing plugin. Each test
 * starts from a fresh desk with QuickBooks Online connected, one account synced from customer 58
 * and two worklog types synced from items i1 and i2, and keeps their desk ids in fields. invoice
 * builds one sync record of worklogs with a quantity of 2 each and a TotalCharge of 55 on the
 * last. exports reads the IntegrationsInvoiceMapping rows in insert order, to check what each sync
 * stored.
 */
package com.calvodex.mspdesk.integ;

import static com.calvodex.mspdesk.integ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InvoiceTest {
	/**
	 * The plugin directory that freshDesk returns; a test writes configuration under it to change
	 * how an export behaves.
	 */
	private Path plugins;
	private String accountId;
	private String consulting;
	private String onsite;

	/** Accounts and items synced from QuickBooks Online after connecting it. */
	@BeforeEach
	void setUp() throws Exception {
		plugins = freshDesk();
		connectQuickBooksOnline();
		// The synced account's desk id, read from the Account Id of the first result.
		accountId = new JSONObject(sync("QuickBooksOnline", "Account", "[{\"Id\": \"58\", \"Account Name\": \"Acme\"}]").get(0)).getString("Account Id");
		List<String> types = sync("QuickBooksOnline", "WorkLogType", "[{\"Id\": \"i1\", \"NAME\": \"Consulting\", \"UnitPrice\": \"25\"}, {\"Id\": \"i2\", \"NAME\": \"Onsite\", \"UnitPrice\": \"40\"}]");
		consulting = new JSONObject(types.get(0)).getString("WORKLOGTYPEID");
		onsite = new JSONObject(types.get(1)).getString("WORKLOGTYPEID");
	}

	private String invoice(String account, String... workLogTypes) {
		JSONArray details = new JSONArray();
		for (String type : workLogTypes) {
			details.put(new JSONObject().put("WorkLogTypeId", Long.valueOf(type)).put("Quantity", 2).put("WorkLogDescription", "Work on " + type));
		}
		// Only the last line gets an explicit total, so earlier lines leave the amount to the
		// product.
		details.getJSONObject(details.length() - 1).put("TotalCharge", 55);
		return new JSONArray().put(new JSONObject().put("AccountId", Long.valueOf(account)).put("WorkLogDetails", details)).toString();
	}

	private static List<Object[]> exports() throws Exception {
		return rows("SELECT PRODUCTNAME, ACCOUNTID, INVOICEID, INVOICENAME, SYNCSTATUS, SYNCPERIODENDTIME FROM IntegrationsInvoiceMapping ORDER BY MAPPINGID");
	}

	@Test
	void quickBooksOnlineInvoiceCarriesTheMappedCustomerAndItems() throws Exception {
		// Consulting and Onsite at a quantity of 2 each, with TotalCharge 55 on the Onsite line.
		JSONObject invoice = new JSONObject(sync("QuickBooksOnline", "Invoice", invoice(accountId, consulting, onsite)).get(0));
		assertEquals("58", new JSONObject(invoice.getString("CustomerRef")).getString("value"));
		JSONArray lines = new JSONArray(invoice.getString("Line"));
		assertEquals("i1", lines.getJSONObject(0).getJSONObject("SalesItemLineDetail").getJSONObject("ItemRef").getString("value"));
		// Without a total, the amount is quantity times the item's unit price: 2 × 25 gives 50.0.
		assertEquals("50.0", lines.getJSONObject(0).getString("Amount"));
		// An explicit TotalCharge is used as it is: 55.
		assertEquals("55", lines.getJSONObject(1).getString("Amount"));
		// By default no UnitPrice is sent on a line.
		assertFalse(lines.getJSONObject(0).getJSONObject("SalesItemLineDetail").has("UnitPrice"));
		Object[] export = exports().get(0);
		// The mapping row stores the product, the account, the created Id, the DocNumber as
		// invoice name, and Success; only the presence of the sixth column, the sync period end,
		// is checked.
		assertArrayEquals(new Object[] {"QuickBooksOnline", Long.valueOf(accountId), invoice.getString("Id"), invoice.getString("DocNumber"), "Success"}, Arrays.copyOf(export, 5));
		assertNotNull(export[5]);

		// fillUnitPrice=true makes the lines carry a unit price.
		Files.writeString(plugins.resolve("QuickBooksOnline/Invoice/conf/Invoice_configurations.properties"), "fillUnitPrice=true\n");
		lines = new JSONArray(new JSONObject(sync("QuickBooksOnline", "Invoice", invoice(accountId, consulting, onsite)).get(0)).getString("Line"));
		assertEquals("25", lines.getJSONObject(0).getJSONObject("SalesItemLineDetail").getString("UnitPrice"));
		// With fillUnitPrice, a line that has a total gets the total divided by quantity, 55 / 2
		// giving 27.5, while the first line keeps the item price of 25.
		assertEquals("27.5", lines.getJSONObject(1).getJSONObject("SalesItemLineDetail").getString("UnitPrice"));
	}

	@Test
	void quickBooksOnlineExportFailuresAreRecorded() throws Exception {
		// Account 999 was never synced, so no customer id maps to it and the record fails; the
		// mapping row stores the same failure.
		assertTrue(sync("QuickBooksOnline", "Invoice", invoice("999", consulting)).get(0).startsWith("Record 1 failed : Check if Account sync is done!"));
		assertEquals("Failure : Check if Account sync is done!, Customer id is not present for MSP-AccountID 999", exports().get(0)[4]);

		// A worklog type synced only from Xero has no QuickBooks item.
		String xeroOnly = new JSONObject(sync("Xero", "WorkLogType", "[{\"ItemID\": \"x1\", \"ItemCode\": \"Cabling\"}]").get(0)).getString("WORKLOGTYPEID");
		assertTrue(sync("QuickBooksOnline", "Invoice", invoice(accountId, xeroOnly)).get(0).contains("failed : WorkLogType is unavailable in QuickBooksOnline Id - " + xeroOnly + " Name - Cabling"));
		// This failure also raises a notification that names the worklog type.
		assertTrue(rows("SELECT CONTENT FROM Notification").get(0)[0].toString().contains("the Worklog Type Cabling is available in QuickBooksOnline"));

		// mappingid=1 reruns the export into the first mapping row instead of adding a new one.
		JSONObject redone = new JSONObject(sync("QuickBooksOnline", "Invoice", invoice(accountId, consulting), "mappingid=1").get(0));
		// Two rows: the two failures above made rows 1 and 2, and the rerun reused row 1.
		assertEquals(2, exports().size(), "mappingid updates its row");
		assertArrayEquals(new Object[] {redone.getString("Id"), redone.getString("DocNumber"), "Success"}, Arrays.copyOfRange(exports().get(0), 2, 5));
	}

	@Test
	void invoicingPluginInvoiceIsCreatedAndFailuresAreRecorded() throws Exception {
		// The plugin's answer, as text values, carries the customer_id and line items named after
		// the worklog types.
		JSONObject invoice = new JSONObject(sync("Invoicing", "Invoice", invoice(accountId, consulting, onsite)).get(0));
		assertEquals(accountId, invoice.getString("customer_id"));
		assertEquals("Consulting", new JSONArray(invoice.getString("line_items")).getJSONObject(0).getString("name"));
		assertArrayEquals(new Object[] {"Invoicing", Long.valueOf(accountId), invoice.getString("invoice_id"), invoice.getString("invoice_number"), "Success"}, Arrays.copyOf(exports().get(0), 5));

		// A record with no worklogs, which the export reports as a failure.
		String empty = new JSONArray().put(new JSONObject().put("AccountId", Long.valueOf(accountId)).put("WorkLogDetails", new JSONArray())).toString();
		String failure = sync("Invoicing", "Invoice", empty).get(0);
		assertTrue(failure.startsWith("Record 1 failed : "));
		// The mapping row keeps the same message, after a Failure : prefix.
		assertEquals("Failure : " + failure.substring("Record 1 failed : ".length()), exports().get(1)[4]);

		// Rerunning row 1 with a failing record sets its status to Failure but keeps its invoice
		// id and number.
		sync("Invoicing", "Invoice", empty, "mappingid=1");
		assertEquals(2, exports().size());
		assertArrayEquals(new Object[] {invoice.getString("invoice_id"), invoice.getString("invoice_number"), "Failure"}, Arrays.copyOfRange(exports().get(0), 2, 5));
	}
}
