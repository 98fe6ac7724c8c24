package com.bribetix.mobile.ts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Android's launcher starts PilotRouteActivity on a phone with the internet up, and the
 * page answers that #app exists once it loads. Prints what the screen shows. Run with mvn -Pstart test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  @Test public void launch() throws Exception {
    AppHost.phone();
    PilotRouteActivity activity = AppHost.launch();
    for (int tick = 0; tick < 200; tick++) {
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        return;
      }
      WebView web = AppHost.web(activity);
      if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
        AppHost.showGame(activity);
        System.out.println("WebView: " + web.getUrl() + "\n  "
            + (web.getVisibility() == View.VISIBLE ? "visible" : "not visible"));
        return;
      }
      Thread.sleep(50);
      AppHost.later(250);
    }
    System.out.println("Still loading");
  }
}
