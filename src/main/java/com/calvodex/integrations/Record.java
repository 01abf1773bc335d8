/*
 * A record's values read by key; what a receiver's send returns.
 */
package com.calvodex.integrations;

public interface Record {
	Object getValue(String key);
}
