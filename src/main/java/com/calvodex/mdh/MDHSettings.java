/*
 * A singleton that reads the default helpdesk id from the Desk global config.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	public Long getDefaultHelpdeskId() {
		try {
			// A missing or non-numeric value, or a failed read, becomes an IllegalStateException
			// that carries the cause.
			return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultHelpdeskId", "Desk"));
		} catch (Exception e) {
			throw new IllegalStateException("Default helpdesk id is not readable", e);
		}
	}
}
