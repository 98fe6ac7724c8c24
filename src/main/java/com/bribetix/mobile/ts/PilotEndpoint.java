/*
 * Accepts a WebSocket endpoint only if it is wss, has no user info or fragment, and uses the
 * default port or 443. It must also carry exactly one host parameter and exactly one sessionToken
 * parameter. Finally, the host, path, host parameter and token prefix must match one of two fixed
 * combinations.
 */
package com.bribetix.mobile.ts;

import android.net.Uri;

import java.net.URI;

final class PilotEndpoint {
	static URI parse(String raw) throws Exception {
		URI endpoint = new URI(raw);
		// && binds tighter than ||, so any explicit port other than 443 is rejected. A port of -1
		// means no port was given.
		if (!"wss".equals(endpoint.getScheme()) || endpoint.getUserInfo() != null
				|| endpoint.getRawFragment() != null
				|| endpoint.getPort() != -1 && endpoint.getPort() != 443) {
			throw new IllegalArgumentException();
		}
		// Query parameters are read from the raw string rather than the normalized URI.
		Uri query = Uri.parse(raw);
		String game = query.getQueryParameter("host");
		String token = query.getQueryParameter("sessionToken");
		// getQueryParameters counts repeated keys, so a duplicated token or host parameter fails.
		// A missing host parameter also fails because its count is 0.
		if (token == null || query.getQueryParameters("sessionToken").size() != 1
				|| query.getQueryParameters("host").size() != 1) {
			throw new IllegalArgumentException();
		}
		String host = endpoint.getHost();
		String path = endpoint.getRawPath();
		boolean perseus = "portal.studio.example".equals(host) && "/tcp".equals(path)
				&& ("perseus".equals(game) || "proxy".equals(game))
				&& token.startsWith("radbrws.v1.");
		boolean dracoServer = ("portal.studio.example".equals(host) && "/draco/tcp".equals(path))
				|| (("relay-a.studio.example".equals(host) || "relay-b.studio.example".equals(host))
						&& "/tcp".equals(path));
		// A draco endpoint is either the portal host on /draco/tcp or a relay host on /tcp, in
		// both cases with host parameter perseus/draco and a draco1 token. A perseus endpoint
		// instead needs the portal host on /tcp, host parameter perseus or proxy, and a v1 token.
		boolean draco = dracoServer
				&& "perseus/draco".equals(game) && token.startsWith("radbrws.draco1.");
		if (!perseus && !draco) {
			throw new IllegalArgumentException();
		}
		return endpoint;
	}
}
