/*
 * Reads the app's record of network changes through a request that the WebView client intercepts.
 * The test switches the shadow network to cellular and then to no internet, then asks for time
 * windows over the recorded JSON array. It checks that both bounds are inclusive and that
 * malformed ranges answer 400.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTraceTest {
  private WebView web;
  private WebViewClient client;

  /**
   * Sent as a GET that is not a main-frame load; headers are passed as alternating names and
   * values.
   */
  private WebResourceResponse window(String query, String... headers) {
    return client.shouldInterceptRequest(web, AppHost.request(
        "https://game.example/android/network-window" + query, "GET", false, false, headers));
  }

  /**
   * Both bounds are wall-clock milliseconds, and the body is read as UTF-8 JSON.
   */
  private JSONArray changes(long start, long end) throws Exception {
    WebResourceResponse response = window("?start=" + start + "&end=" + end, "X-BribeTix-Network-Window", "1");
    assertEquals(200, response.getStatusCode());
    return new JSONArray(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test public void theWindowHoldsTheNetworkChangesInIt() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      ConnectivityManager manager = AppHost.context().getSystemService(ConnectivityManager.class);
      // Without this, the shadow ConnectivityManager delivers no network callbacks, so the app
      // would record no changes.
      shadowOf(manager).setNetworkCallbacksEnabled(true);
      PilotRouteActivity activity = AppHost.launch();
      web = AppHost.showGame(activity);
      client = shadowOf(web).getWebViewClient();
      // The trace keeps wall-clock times: each change comes a few real milliseconds after the last.
      AppHost.later(0);
      Thread.sleep(20);
      AppHost.network(true, false);
      AppHost.later(0);
      Thread.sleep(20);
      AppHost.network(false, false);
      AppHost.later(0);

      JSONArray all = changes(0, Long.MAX_VALUE);
      // The last two entries are the two changes made above; any earlier entries come before them.
      JSONObject mobile = all.getJSONObject(all.length() - 2);
      JSONObject lost = all.getJSONObject(all.length() - 1);
      assertEquals("capabilities", mobile.getString("event"));
      assertEquals("cellular", mobile.getJSONArray("transports").getString(0));
      assertTrue(mobile.getBoolean("internet"));
      assertFalse(lost.getBoolean("internet"));
      assertTrue(lost.getLong("at") > mobile.getLong("at"));

      // An end one millisecond before the loss leaves out only the loss, and a start equal to the
      // loss keeps only the loss, so both bounds are inclusive.
      JSONArray earlier = changes(0, lost.getLong("at") - 1);
      assertEquals(all.length() - 1, earlier.length());
      assertEquals(mobile.toString(), earlier.getJSONObject(earlier.length() - 1).toString());
      JSONArray later = changes(lost.getLong("at"), Long.MAX_VALUE);
      assertEquals(1, later.length());
      assertEquals(lost.toString(), later.getJSONObject(0).toString());

      // Start after end, a missing start and a non-numeric start each answer 400.
      assertEquals(400, window("?start=20&end=10", "X-BribeTix-Network-Window", "1").getStatusCode());
      assertEquals(400, window("?end=10", "X-BribeTix-Network-Window", "1").getStatusCode());
      assertEquals(400, window("?start=x&end=10", "X-BribeTix-Network-Window", "1").getStatusCode());
      // Without the marker header the request is not answered here; null leaves the WebView to
      // load it itself.
      assertNull(window("?start=0&end=10"));
    }
  }
}
