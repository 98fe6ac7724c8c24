/*
 * Checks the release gate shown before the game. A minimum above the app's version code blocks the
 * WebView behind Update required, no connection shows No internet, and a portal that never answers
 * shows BribeTix is unavailable once its retries run out.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReleaseGateTest {
  /**
   * Polls until the newest dialog is showing with exactly this title.
   */
  private static AlertDialog dialog(String title) throws InterruptedException {
    AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void aMinimumAboveTheVersionCodeRequiresAnUpdate() throws Exception {
    try (StandIn portal = StandIn.portal(5, 6, "set-a")) {
      AppHost.phone();
      PilotRouteActivity activity = AppHost.launch();
      AlertDialog gate = dialog("Update required");
      assertNull(AppHost.web(activity));

      // The positive button opens the apk for the latest version, 6, and leaves the gate up.
      gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Intent download = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, download.getAction());
      assertEquals("https://portal.studio.example/android/bribetix-mobile-6.apk", download.getDataString());
      assertTrue(gate.isShowing());

      // The negative button closes the gate and checks the release again; the portal sees a new
      // request and the gate comes back.
      portal.next(line -> line.startsWith("GET /android/release.json"));
      gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != gate);
      portal.next(line -> line.startsWith("GET /android/release.json"));
      dialog("Update required");
    }
  }

  @Test public void noNetworkSaysNoInternet() throws Exception {
    AppHost.network(false, false);
    AppHost.startFirebase();
    AppHost.launch();
    AlertDialog failed = dialog("No internet connection");
    assertEquals("Connect to Wi-Fi or turn on mobile data to play.", shadowOf(failed).getMessage().toString());
  }

  @Test public void aPortalNotAnsweringEndsUnavailableAfterTheRetries() throws Exception {
    AppHost.phone();
    PilotRouteActivity activity = AppHost.launch();
    for (int attempt = 0; attempt < 5; attempt++) {
      AppHost.later(2_000);
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
    AppHost.later(2_000);
    AlertDialog failed = dialog("BribeTix is unavailable");

    // The neutral button opens the client apk link and keeps the dialog up.
    failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertEquals("https://game.example/client.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(failed.isShowing());

    // The positive button closes the dialog and goes back to the spinner instead of finishing the
    // activity.
    failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.await(() -> !failed.isShowing());
    ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(frame.getChildAt(0) instanceof ProgressBar);
    assertFalse(activity.isFinishing());
  }
}
