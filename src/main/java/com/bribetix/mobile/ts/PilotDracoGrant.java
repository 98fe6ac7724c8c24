/*
 * Derives the cookie name that carries a session token's grant, then picks exactly that cookie out
 * of a Cookie header. Tokens with the v1 prefix use one fixed name. Draco tokens use a name built
 * from a hash of the token, and name throws for any other token.
 */
package com.bribetix.mobile.ts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class PilotDracoGrant {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	static String name(String token) throws Exception {
		if (token == null || !token.startsWith("radbrws.draco1.")) {
			throw new IllegalArgumentException();
		}
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(token.getBytes(StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder("__Host-bribetix_draco_");
		// The first 12 bytes of the digest become 24 lowercase hex characters, high nibble first.
		// For example, byte 0xA3 appends "a3".
		for (int i = 0; i < 12; i++) {
			out.append(HEX[(digest[i] & 0xff) >>> 4]).append(HEX[digest[i] & 0xf]);
		}
		return out.toString();
	}

	static String select(String token, String cookie) throws Exception {
		String expected = (token != null && token.startsWith("radbrws.v1.")
				? "__Host-bribetix_remember" : name(token)) + "=";
		String selected = null;
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String candidate = part.trim();
				if (!candidate.startsWith(expected)) continue;
				String value = candidate.substring(expected.length());
				// The whole header is rejected if there is a second matching cookie, a value
				// longer than 4096 characters, or a value with characters outside the allowed set.
				// No single match is chosen over the others.
				if (selected != null || value.length() > 4096
						|| !value.matches("[a-zA-Z0-9_.~-]+")) {
					throw new IllegalArgumentException();
				}
				selected = candidate;
			}
		}
		if (selected == null) throw new IllegalArgumentException();
		return selected;
	}
}
