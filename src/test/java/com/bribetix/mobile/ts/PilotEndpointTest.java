/*
 * Checks relay endpoint parsing and grant cookie selection. parse accepts three forms: a wss relay
 * on the default port with the draco host and token, the portal's draco path with the same query,
 * and the portal's plain path with host=proxy and a v1 token. It refuses every variant in the
 * list. PilotDracoGrant derives a 46-character cookie name from a draco token and picks exactly
 * one cookie with that name.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PilotEndpointTest {
  private static final String DRACO = "host=perseus/draco&sessionToken=radbrws.draco1.abc";

  @Test public void onlyTheTwoKnownCombinationsPass() throws Exception {
    // An explicit :443 is accepted, while 8443 below is refused.
    assertEquals("relay-b.studio.example", PilotEndpoint.parse("wss://relay-b.studio.example:443/tcp?" + DRACO).getHost());
    PilotEndpoint.parse("wss://portal.studio.example/draco/tcp?" + DRACO);
    PilotEndpoint.parse("wss://portal.studio.example/tcp?host=proxy&sessionToken=radbrws.v1.abc");
    // Refused in order: plain ws, another port, user info, a fragment, a repeated host, a repeated
    // token, a missing host, the draco path on a relay, the draco query on the portal's plain
    // path, and a v1 token with the draco host.
    for (String refused : new String[] {
        "ws://relay-a.studio.example/tcp?" + DRACO,
        "wss://relay-a.studio.example:8443/tcp?" + DRACO,
        "wss://user@relay-a.studio.example/tcp?" + DRACO,
        "wss://relay-a.studio.example/tcp?" + DRACO + "#x",
        "wss://relay-a.studio.example/tcp?" + DRACO + "&host=perseus/draco",
        "wss://relay-a.studio.example/tcp?" + DRACO + "&sessionToken=radbrws.draco1.abc",
        "wss://relay-a.studio.example/tcp?sessionToken=radbrws.draco1.abc",
        "wss://relay-a.studio.example/draco/tcp?" + DRACO,
        "wss://portal.studio.example/tcp?" + DRACO,
        "wss://relay-a.studio.example/tcp?host=perseus/draco&sessionToken=radbrws.v1.abc"}) {
      assertThrows(refused, IllegalArgumentException.class, () -> PilotEndpoint.parse(refused));
    }
  }

  @Test public void theGrantCookieIsPickedByItsExactName() throws Exception {
    String name = PilotDracoGrant.name("radbrws.draco1.abc");
    assertEquals(46, name.length());
    assertEquals(name + "=ok", PilotDracoGrant.select("radbrws.draco1.abc", "a=1; " + name + "=ok; b=2"));
    // A v1 token selects the fixed remember cookie instead; duplicate names, a value with @, no
    // match and a token of unknown shape are all refused.
    assertEquals("__Host-bribetix_remember=v", PilotDracoGrant.select("radbrws.v1.x", "__Host-bribetix_remember=v"));
    assertThrows(IllegalArgumentException.class, () -> PilotDracoGrant.select("radbrws.draco1.abc", name + "=1; " + name + "=2"));
    assertThrows(IllegalArgumentException.class, () -> PilotDracoGrant.select("radbrws.draco1.abc", name + "=b@d"));
    assertThrows(IllegalArgumentException.class, () -> PilotDracoGrant.select("radbrws.draco1.abc", "a=1"));
    assertThrows(IllegalArgumentException.class, () -> PilotDracoGrant.name("other"));
  }
}
