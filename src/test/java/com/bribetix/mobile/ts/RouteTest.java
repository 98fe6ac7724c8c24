package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
  @Test public void onePagePortAtATime() throws Exception {
    try (RouteHost host = new RouteHost()) {
      assertNotNull(host.page);
      // A second page with another id asks while the first port is still held, and is turned away
      // at once.
      RoboWebMessagePort second = AppHost.handshake(host.web, "/android/route-port", "X-BribeTix-Route",
          "99999999-0123-4567-89ab-0123456789ab");
      assertEquals("closed:1008", second.getReceivedMessages().get(0));
    }
  }

  @Test public void theLinkRelaysFramesUnderAcknowledgement() throws Exception {
    try (RouteHost host = new RouteHost()) {
      // The cookie is set for the relay's URL before the link opens; the relay's "open" line then
      // shows whether the app passed it on.
      CookieManager.getInstance().setCookie("https://relay-a.studio.example/tcp",
          PilotDracoGrant.name(RouteHost.TOKEN) + "=grant-1");
      host.send("c" + RouteHost.ENDPOINT + "&remembered=1");
      host.await("open");
      String open = host.relay.next(line -> line.startsWith("open "));
      assertTrue(open, open.contains("origin=https://play.pilot.example"));
      assertTrue(open, open.endsWith("cookie=" + PilotDracoGrant.name(RouteHost.TOKEN) + "=grant-1"));

      // The relay echoes text frames, so the page gets the same "thello" back.
      host.send("thello");
      host.await("thello");
      host.relay.command("burst 12");
      // The clock is advanced directly rather than through host.run, so the page acknowledges
      // nothing here. Of the 12 frames the relay sends, only 8 reach the page until
      // acknowledgements come.
      for (int i = 0; i < 30; i++) {
        AppHost.later(10);
        Thread.sleep(10);
      }
      assertEquals(8, host.count("b"));
      // host.run answers each "b" with "a", which lets the remaining 4 through.
      host.run(() -> host.count("b") == 12);

      // The first two bytes read as a length of 4, below the 12 the relay decrypts, so the relay
      // only prints the frame and sends no answer.
      byte[] frame = {4, 0, 9, 8, 7, 6};
      host.send("b" + Base64.encodeToString(frame, Base64.NO_WRAP));
      host.relay.next(line -> line.equals("binary 040009080706"));
      host.send("x");
      host.await("closed:1000");

      // A fresh page id gets its own port; a link to a host other than the relay is refused.
      host.reload(RouteHost.ID.replace('0', '1'));
      host.send("cwss://elsewhere.example/tcp?host=perseus/draco&sessionToken=" + RouteHost.TOKEN);
      host.await("closed:1011");
    }
  }

  @Test public void aSavedRouteWalksStepByStepWhileHidden() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().walking(RouteHost.ROUTE);
      // Directions 1, 1, 7 reach the relay as opcodes 102, 102, 103, east, east, south, and each
      // one is answered with one binary frame.
      host.run(() -> host.count("b") == 3);
      host.relay.next(line -> line.equals("opcode 102"));
      host.relay.next(line -> line.equals("opcode 102"));
      host.relay.next(line -> line.equals("opcode 103"));
      host.show();
      host.await("h-");
      // Three steps were taken; the number after them is not fixed.
      assertTrue(host.await("sfinished,3,").matches("sfinished,3,[0-9]+"));
    }
  }

  /**
   * Thirty steps east, so the walk is still going when the test acts, even when the relay's first
   * answer comes late and the steps that are due by then follow at once.
   */
  private static final String LONG = RouteHost.ROUTE.replace("[1,1,7]", "[" + String.join(",", Collections.nCopies(30, "1")) + "]")
      .replace("[100,100,100,100]", "[" + String.join(",", Collections.nCopies(31, "100")) + "]");

  @Test public void aLoopingRouteGoesOnAndABlockedTileIsRefused() throws Exception {
    try (RouteHost host = new RouteHost()) {
      // With cycleStart 0 the two-step route starts over, so five answers mean it has looped. Only
      // the three status messages from watching, arming and running arrive, with no end.
      host.connected().walking(RouteHost.ROUTE.replace("[1,1,7]", "[1,5]")
          .replace("[100,100,100,100]", "[100,100,100]").replace("\"cycleStart\":-1", "\"cycleStart\":0"));
      host.run(() -> host.count("b") >= 5);
      assertEquals(3, host.count("s"));
    }
    // East of the start, (101,100), is blocked, so every step is refused and the walk ends with 0
    // steps. The relay's line queue holds only lines that no next call has taken.
    try (RouteHost host = new RouteHost("101:100")) {
      host.connected().walking(RouteHost.ROUTE);
      host.run(() -> host.count("b") == 6);
      host.show();
      assertTrue(host.await("swalk-refused,0,").startsWith("swalk-refused,0,"));
      assertEquals(6, host.relay.lines.stream().filter("opcode 102"::equals).count());
    }
  }

  @Test public void pauseReturnAndUnwatchEndTheWalkAndReleaseTheService() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().walking(LONG);
      host.run(() -> host.count("b") >= 1);
      // A wake lock is held while the walk runs and is released once the service has gone.
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      host.send("p");
      host.show();
      host.await("spaused,");
      host.run(() -> host.service == null);
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

      // Back before the first step: a step now would start from the tile the first walk left.
      host.walking(LONG);
      host.send("f");
      host.show();
      host.await("sreturned,");

      host.send("w");
      host.await("swatch-ready");
      assertNotNull(host.service);
      host.send("u");
      host.run(() -> host.service == null);
    }
  }

  /**
   * Fetches the saved outcome by passing a GET with the outcome header to the WebView client's
   * interceptor, and returns the body as text.
   */
  private static String outcome(RouteHost host) throws Exception {
    return new String(shadowOf(host.web).getWebViewClient().shouldInterceptRequest(host.web, AppHost.request(
        "https://game.example/android/route-outcome", "GET", false, false, "X-BribeTix-Outcome", "1"))
        .getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void aLinkClosedDuringItsWalkLeavesItsOutcome() throws Exception {
    try (RouteHost host = new RouteHost()) {
      // Before any walk there is no outcome.
      assertEquals("null", outcome(host));
      host.connected().walking(LONG);
      host.run(() -> host.count("b") >= 1);
      host.send("x");
      host.await("closed:1000");
      JSONObject saved = new JSONObject(outcome(host));
      assertEquals("socket-closed", saved.getString("reason"));
      assertTrue(saved.getInt("steps") >= 1);
    }
  }

  @Test public void theRouteNotificationPausesTheWalk() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().walking(LONG);
      host.run(() -> host.count("b") >= 1);
      Notification notice = host.notice();
      // While walking, the notification shows the walking text and "Pause route" as its first
      // button; tapping that button pauses the walk.
      assertEquals("Walking your saved route.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals("Pause route", notice.actions[0].title.toString());
      host.tap(notice.actions[0]);
      host.show();
      host.await("spaused,");
    }
  }
}
