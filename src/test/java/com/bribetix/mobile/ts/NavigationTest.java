/*
 * Drives the game WebView's client directly to check where links go and how load errors recover.
 * The apk link on the game host is handed to an outside activity, and so is another host when the
 * last request flag is set; other game pages stay in the WebView, and check-update rebuilds the
 * WebView after a fresh release check. A main-frame error drops the WebView, and a new one loads
 * the game again after 15 seconds.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  @Test public void linksOpenOutsideOrAreBlockedAndCheckUpdateChecksAgain() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      PilotRouteActivity activity = AppHost.launch();
      WebView web = AppHost.showGame(activity);
      WebViewClient client = shadowOf(web).getWebViewClient();
      portal.next(line -> line.startsWith("GET /android/release.json"));

      assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request(
          "https://game.example/android/bribetix-mobile-7.apk", "GET", true, false)));
      assertEquals("https://game.example/android/bribetix-mobile-7.apk",
          shadowOf(activity).getNextStartedActivity().getDataString());
      assertFalse(client.shouldOverrideUrlLoading(web, AppHost.request("https://game.example/play", "GET", true, false)));

      // A link to another host is consumed but starts nothing while the last flag is false; the
      // same URL with that flag true is opened outside.
      assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request("https://elsewhere.example/", "GET", true, false)));
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request("https://elsewhere.example/", "GET", true, true)));
      assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());

      assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request(
          "https://game.example/android/check-update", "GET", true, false)));
      // Check-update swaps in a new WebView, and a new release request must reach the portal
      // before the game shows again.
      AppHost.await(() -> AppHost.web(activity) != web);
      portal.next(line -> line.startsWith("GET /android/release.json"));
      AppHost.showGame(activity);
    }
  }

  @Test public void aMainFrameErrorBeforeTheLastAttemptReloads() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      PilotRouteActivity activity = AppHost.launch();
      AppHost.await(() -> AppHost.web(activity) != null);
      WebView first = AppHost.web(activity);
      shadowOf(first).getWebViewClient().onReceivedError(first,
          AppHost.request("https://game.example/", "GET", true, false), null);
      // Running the tasks that are due now removes the failed WebView; its replacement only
      // appears once 15 000 ms of scheduler time have passed.
      AppHost.later(0);
      assertNull(AppHost.web(activity));
      AppHost.later(15_000);
      WebView second = AppHost.web(activity);
      assertNotSame(first, second);
      assertEquals("https://game.example/", shadowOf(second).getLastLoadedUrl());
    }
  }
}
