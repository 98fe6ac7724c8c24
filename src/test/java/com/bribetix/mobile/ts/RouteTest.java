package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
  @Test public void onePagePortAtATime() throws Exception {
    try (RouteHost host = new RouteHost()) {
      assertNotNull(host.page);
      RoboWebMessagePort second = AppHost.handshake(host.web, "/android/route-port", "X-BribeTix-Route",
          "99999999-0123-4567-89ab-0123456789ab");
      assertEquals("closed:1008", second.getReceivedMessages().get(0));
    }
  }

  @Test public void theLinkRelaysFramesUnderAcknowledgement() throws Exception {
    try (RouteHost host = new RouteHost()) {
      CookieManager.getInstance().setCookie("https://relay-a.studio.example/tcp",
          PilotDracoGrant.name(RouteHost.TOKEN) + "=grant-1");
      host.send("c" + RouteHost.ENDPOINT + "&remembered=1");
      host.await("open");
      String open = host.relay.next(line -> line.startsWith("open "));
      assertTrue(open, open.contains("origin=https://play.pilot.example"));
      assertTrue(open, open.endsWith("cookie=" + PilotDracoGrant.name(RouteHost.TOKEN) + "=grant-1"));

      host.send("thello");
      host.await("thello");
      host.relay.command("burst 12");
      for (int i = 0; i < 30; i++) {
        AppHost.later(10);
        Thread.sleep(10);
      }
      assertEquals(8, host.count("b"));
      host.run(() -> host.count("b") == 12);

      byte[] frame = {4, 0, 9, 8, 7, 6};
      host.send("b" + Base64.encodeToString(frame, Base64.NO_WRAP));
      host.relay.next(line -> line.equals("binary 040009080706"));
      host.send("x");
      host.await("closed:1000");

      host.reload(RouteHost.ID.replace('0', '1'));
      host.send("cwss://elsewhere.example/tcp?host=perseus/draco&sessionToken=" + RouteHost.TOKEN);
      host.await("closed:1011");
    }
  }

  @Test public void aSavedRouteWalksStepByStepWhileHidden() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().walking(RouteHost.ROUTE);
      host.run(() -> host.count("b") == 3);
      host.relay.next(line -> line.equals("opcode 102"));
      host.relay.next(line -> line.equals("opcode 102"));
      host.relay.next(line -> line.equals("opcode 103"));
      host.controller.start();
      host.await("h-");
      assertTrue(host.await("sfinished,3,").matches("sfinished,3,[0-9]+"));
    }
  }
}
