/*
 * Names the HTTP methods that are passed as text to API calls.
 */
package com.calvodex.integrations;

public class IntegrationConstants {
	public enum HttpRequestMethods {
		GET, POST
	}
}
