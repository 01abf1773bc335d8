/*
 * Per-thread context held in static ThreadLocals: each thread sees only the values it set itself,
 * and nothing here clears them, so a pooled thread keeps them until they are overwritten.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The helpdesk, user and additional information of the current thread.
 */
public class MDHThreadLocal {
	private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
	/**
	 * withInitial gives each thread its own empty map on first use, so setAdditionalInfo never
	 * meets null.
	 */
	private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Null until setHelpdeskId runs on this thread; SDPAPIUtil reads this value to scope accounts
	 * and contacts.
	 */
	public static Long getHelpdeskId() {
		return HELPDESK_ID.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK_ID.set(helpdeskId);
	}

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void setAdditionalInfo(String key, String value) {
		ADDITIONAL_INFO.get().put(key, value);
	}
}
