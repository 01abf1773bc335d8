/*
 * Looks up accounts, sites and countries in the store through DBUtilities. Each method runs one
 * query and casts the first column it gets back. Lookups by name are scoped to the helpdesk id
 * from MDHThreadLocal, but lookups by id are not. getAllAccounts_Integration also reads the
 * integration's Account mapping file so it can leave out accounts that are already mapped.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Properties;

/**
 * Accounts of the desk and their sites. Names are looked up in the helpdesk of the current
 * thread.
 */
public class AccountUtil {
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Null when no account has this id; the name is not checked against the current helpdesk.
	 */
	public String getAccountName(Long accountId) throws Exception {
		return (String) DBUtilities.getInstance().queryValue("SELECT NAME FROM Account WHERE ACCOUNTID = ?", accountId);
	}

	public Long getMSPAccountId(String accountName) throws Exception {
		return (Long) DBUtilities.getInstance().queryValue("SELECT ACCOUNTID FROM Account WHERE HELPDESKID = ? AND NAME = ?", MDHThreadLocal.getHelpdeskId(), accountName);
	}

	public String getLoginUrlForAccount(Long accountId) throws Exception {
		return (String) DBUtilities.getInstance().queryValue("SELECT LOGINURL FROM Account WHERE ACCOUNTID = ?", accountId);
	}

	/**
	 * The accounts a record of the product may still be joined to, id to name: the helpdesk's
	 * accounts that the product's Account mapping does not hold yet, and the key null for a new
	 * account.
	 */
	public HashMap<Long, String> getAllAccounts_Integration(String product, long helpdeskId) throws Exception {
		// The mapping's values are desk account ids as text, so each row's id is compared in its
		// toString form; e.g. a value "5" hides account 5 while account 7 is kept.
		Properties mapping = IntegrationHandler.getMapping(product, "Account");
		HashMap<Long, String> accounts = new HashMap<>();
		// The null entry is always present, even when every account is mapped or the helpdesk has
		// none.
		accounts.put(null, null);
		for (Object[] row : DBUtilities.getInstance().query("SELECT ACCOUNTID, NAME FROM Account WHERE HELPDESKID = ?", helpdeskId)) {
			if (!mapping.containsValue(row[0].toString())) {
				accounts.put((Long) row[0], (String) row[1]);
			}
		}
		return accounts;
	}

	public HashMap<Long, String> getAllCountries() throws Exception {
		HashMap<Long, String> countries = new HashMap<>();
		for (Object[] row : DBUtilities.getInstance().query("SELECT COUNTRYID, NAME FROM Country")) {
			countries.put((Long) row[0], (String) row[1]);
		}
		return countries;
	}

	/**
	 * Null unless both names match within the current helpdesk; when several rows match, the first
	 * one returned wins.
	 */
	public Long getSiteId(String accountName, String siteName) throws Exception {
		return (Long) DBUtilities.getInstance().queryValue("SELECT S.SITEID FROM Site S JOIN Account A ON A.ACCOUNTID = S.ACCOUNTID WHERE A.HELPDESKID = ? AND A.NAME = ? AND S.NAME = ?",
				MDHThreadLocal.getHelpdeskId(), accountName, siteName);
	}

	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		return (Long) DBUtilities.getInstance().queryValue("SELECT SITEID FROM Site WHERE ACCOUNTID = ? AND ISDEFAULT", accountId);
	}
}
