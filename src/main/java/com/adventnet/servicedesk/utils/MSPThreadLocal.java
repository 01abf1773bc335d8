/*
 * Gives each thread its own mutable map, created empty on first use and kept for the thread's
 * life.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The resource map of the current thread.
 */
public class MSPThreadLocal {
	private static final ThreadLocal<Map<String, Object>> RESOURCES = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> get() {
		return RESOURCES.get();
	}
}
