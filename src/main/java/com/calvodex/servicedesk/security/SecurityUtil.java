/*
 * A singleton that issues one Content-Security-Policy nonce per request, shared through the
 * CSPNonce request attribute so that every script tag of one response gets the same value.
 */
package com.calvodex.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
	private static final SecurityUtil INSTANCE = new SecurityUtil();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	/** The Content-Security-Policy nonce of the request, made once and kept on it. */
	public String getCSPNonce(HttpServletRequest request) {
		String nonce = (String) request.getAttribute("CSPNonce");
		if (nonce == null) {
			// 16 random bytes from SecureRandom become a 24-character Base64 string.
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			request.setAttribute("CSPNonce", nonce);
		}
		return nonce;
	}
}
