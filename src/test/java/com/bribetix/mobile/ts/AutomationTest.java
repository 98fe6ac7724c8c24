/*
 * Exercises the automation session and the notification permission flow through a RouteHost, whose
 * connected page, send and await exchange short string messages with the app. The tests hide and
 * show the app, drop the relay, reload the page under a new id and tap the notification's actions,
 * waiting each time for the message the step should bring. The permission test drives the app's
 * dialogs by finding their buttons and check box by text.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest {
  private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

  private static void pauseAll(RouteHost host) {
    // The pause action is expected last among the notification's actions.
    Notification.Action[] actions = host.notice().actions;
    assertEquals("Pause automation", actions[actions.length - 1].title.toString());
    host.tap(actions[actions.length - 1]);
  }

  /**
   * Robolectric's WebView measures 0 by 0, so LockedGameDisplay.attach gives null here and the
   * hidden session reports unavailable; the pause handshake runs while the app is shown.
   */
  @Test public void fullAutomationAndItsPauseHandshake() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().send("W+");
      host.await("swatch-ready");
      host.hide();
      host.await("sunavailable");
      host.show();

      host.send("W+");
      host.await("swatch-ready");
      pauseAll(host);
      host.await("v!");
      host.send("k");
      AppHost.later(3_000);
      // After k and three seconds a second pause is still answered with v!; three seconds on, the
      // page is expected to see closed:1011.
      pauseAll(host);
      host.await("v!");
      AppHost.later(3_000);
      host.await("closed:1011");
    }
  }

  /** A tap on "Pause automation" while reconnecting reaches the page that takes the session up. */
  @Test public void pauseAutomationWhileReconnecting() throws Exception {
    try (RouteHost host = new RouteHost()) {
      host.connected().send("W+");
      host.await("swatch-ready");
      // A phone's size for the WebView, so that the game display locks when the app is hidden.
      host.web.setRight(host.web.getLeft() + 1080);
      host.web.setBottom(host.web.getTop() + 2220);
      host.hide();
      host.await("v-");
      host.relay.command("drop");
      host.await("closed:1006");
      // The action is taken from the notice shown while disconnected and tapped only after the
      // reload, so it must reach the new page's session.
      Notification.Action tapped = host.notice().actions[0];
      assertEquals("Pause automation", tapped.title.toString());
      host.reload("0123abcd-0123-4567-89ab-0123456789ac");
      host.connected().send("W+");
      host.await("v-");
      host.tap(tapped);
      host.await("v!");
    }
  }

  private static <T extends View> T find(View view, Class<T> type, String text) {
    // Depth-first search for a view of the given class whose text matches exactly; the cast to
    // TextView limits type to TextView subclasses such as Button and CheckBox.
    if (type.isInstance(view) && ((android.widget.TextView) view).getText().toString().equals(text)) return type.cast(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type, text);
        if (found != null) return found;
      }
    return null;
  }

  private static Dialog shown() {
    // Null when no dialog was made or the latest one is dismissed, so a request that shows nothing
    // reads as null.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  @Test public void notificationsAreExplainedThenAskedFor() throws Exception {
    try (RouteHost host = new RouteHost()) {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
      host.connected().send("w");
      host.send("gtok");
      Dialog first = shown();
      // Continue leads on to the system permission request under NOTIFY_PERMISSION.
      find(first.getWindow().getDecorView(), Button.class, "Continue").performClick();
      AppHost.later(0);
      assertEquals(PilotRouteActivity.NOTIFY_PERMISSION,
          shadowOf(host.controller.get()).getLastRequestedPermission().requestCode);
      // Asked again before any answer, the app shows no second dialog and count("s") stays 0.
      host.send("gtok");
      assertEquals(null, shown());
      assertEquals(0, host.count("s"));

      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
      // Reporting the grant, result 0 being PackageManager's granted, brings swatch-ready and the
      // bribetix-news channel.
      host.controller.get().onRequestPermissionsResult(PilotRouteActivity.NOTIFY_PERMISSION, new String[] {PERMISSION}, new int[] {0});
      host.await("swatch-ready");
      NotificationManager manager = AppHost.context().getSystemService(NotificationManager.class);
      assertNotNull(manager.getNotificationChannel("bribetix-news"));

      host.send("u");
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
      host.send("w");
      host.send("Gtok");
      Dialog again = shown();
      // With Don't show again checked, Not now makes a later Gtok show nothing: the latest dialog
      // is still this one, dismissed.
      find(again.getWindow().getDecorView(), CheckBox.class, "Don't show again").setChecked(true);
      find(again.getWindow().getDecorView(), Button.class, "Not now").performClick();
      AppHost.later(0);
      host.send("Gtok");
      assertSame(again, ShadowDialog.getLatestDialog());
      assertFalse(again.isShowing());

      // Gother, unlike the declined Gtok, brings a dialog up again, whose Open settings opens the
      // channel's notification settings.
      host.send("Gother");
      find(shown().getWindow().getDecorView(), Button.class, "Open settings").performClick();
      AppHost.later(0);
      assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS",
          shadowOf(host.controller.get()).getNextStartedActivity().getAction());
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
      // Granting in settings and coming back, a pause and resume, brings a second swatch-ready.
      host.controller.pause().resume();
      host.await("swatch-ready");
      assertTrue(host.count("swatch-ready") == 2);
    }
  }
}
