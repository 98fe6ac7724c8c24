/*
 * Checks the portal fetch helpers: json only takes absolute paths on the portal, read caps the
 * body size, any status other than 200 fails with that status and redirects are not followed, and
 * Release validates the policy fields.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PilotNetworkTest {
  @Test public void onlyAbsolutePathsOnThePortalAreFetched() {
    assertThrows(IOException.class, () -> PilotNetwork.json("android/release.json", 100));
    assertThrows(IOException.class, () -> PilotNetwork.json("//elsewhere.example/x", 100));
  }

  @Test public void aBodyOverTheCapIsRefused() throws IOException {
    // A body of exactly the cap comes back whole; 10 000 bytes against an 8 192 cap fails.
    assertEquals(8192, PilotNetwork.read(new ByteArrayInputStream(new byte[8192]), 8192).length);
    assertThrows(IOException.class, () -> PilotNetwork.read(new ByteArrayInputStream(new byte[10_000]), 8192));
  }

  @Test public void aStatusOtherThanOkIsRefusedAndRedirectsAreNotFollowed() throws Exception {
    try (StandIn portal = StandIn.portal(1, 1, "set-a")) {
      IOException missing = assertThrows(IOException.class, () -> PilotNetwork.json("/android/missing.json", 100));
      assertEquals("HTTP 404", missing.getMessage());
      IOException redirected = assertThrows(IOException.class, () -> PilotNetwork.json("/android/release.json/", 8192));
      assertEquals("HTTP 301", redirected.getMessage());
    }
  }

  private static JSONObject policy(int schema, int minimum, int latest, String assets) throws JSONException {
    return new JSONObject().put("schema", schema).put("minimumVersionCode", minimum)
        .put("latestVersionCode", latest).put("assets", assets);
  }

  @Test public void releaseRefusesABadPolicy() throws JSONException {
    // The download URL is built from latestVersionCode: latest 4 gives bribetix-mobile-4.apk.
    assertEquals("https://portal.studio.example/android/bribetix-mobile-4.apk",
        new PilotNetwork.Release(policy(1, 2, 4, "set-a")).download());
    // Refused: schema 2, a minimum above the latest, and an asset set name with a capital and a
    // space.
    assertThrows(JSONException.class, () -> new PilotNetwork.Release(policy(2, 2, 4, "set-a")));
    assertThrows(JSONException.class, () -> new PilotNetwork.Release(policy(1, 4, 2, "set-a")));
    assertThrows(JSONException.class, () -> new PilotNetwork.Release(policy(1, 2, 4, "Set A")));
  }
}
