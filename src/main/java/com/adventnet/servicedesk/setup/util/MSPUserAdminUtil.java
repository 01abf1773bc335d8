/*
 * Finds which existing contact of an account an incoming user should update, matching by e-mail
 * first and by login name and domain second.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.DBUtilities;

public class MSPUserAdminUtil {
	private static final MSPUserAdminUtil INSTANCE = new MSPUserAdminUtil();

	public static MSPUserAdminUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The contact of the account with this e-mail, else the one with this login name and domain;
	 * null if there is none.
	 */
	public Long getUserIdToUpdate(String email, String loginName, String domain, Long accountId, Long userId, String userType) throws Exception {
		Object id = null;
		if (email != null) {
			// IS NOT DISTINCT FROM lets a null account id match contacts that have no account;
			// e-mail is compared case-insensitively, but login name is not.
			id = DBUtilities.getInstance().queryValue("SELECT CONTACTID FROM Contact WHERE ACCOUNTID IS NOT DISTINCT FROM ? AND LOWER(EMAIL) = LOWER(?)", accountId, email);
		}
		if (id == null && loginName != null) {
			id = DBUtilities.getInstance().queryValue("SELECT CONTACTID FROM Contact WHERE ACCOUNTID IS NOT DISTINCT FROM ? AND LOGINNAME = ? AND DOMAIN IS NOT DISTINCT FROM ?", accountId, loginName, domain);
		}
		return (Long) id;
	}
}
