package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void theLauncherActivityStartsOnTheLoadingSpinner() {
    AppHost.phone();
    PilotRouteActivity activity = AppHost.launch();
    // The content view's first child is the activity's own frame, and that frame's first child
    // must be the spinner.
    ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(frame.getChildAt(0) instanceof ProgressBar);
    assertNull(AppHost.web(activity));
  }

  @Test public void launchOpensTheGameAndShowsItOnceAppExists() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      WebView web = AppHost.showGame(AppHost.launch());
      assertEquals("https://game.example/", shadowOf(web).getLastLoadedUrl());
      assertEquals(View.VISIBLE, web.getVisibility());
      portal.next(line -> line.startsWith("GET /android/release.json?at="));

      WebView again = AppHost.showGame(AppHost.launch());
      assertEquals("https://game.example/#login", shadowOf(again).getLastLoadedUrl());
    }
  }
}
