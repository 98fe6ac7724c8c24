package com.bribetix.mobile.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import studio.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
  private static Set<String> blocks(String set) {
    Set<String> hashes = new HashSet<>();
    for (int which = 0; which < 3; which++) {
      byte[] data = PortalStandIn.make(set, which);
      // The last piece of each file is cut at the file's end.
      for (int start = 0; start < data.length; start += ChunkStore.MAX_BLOCK)
        hashes.add(ChunkStore.digest(Arrays.copyOfRange(data, start, Math.min(data.length, start + ChunkStore.MAX_BLOCK))));
    }
    return hashes;
  }

  private static Set<String> cached(PilotRouteActivity activity) {
    String[] names = new File(activity.getNoBackupFilesDir(), "things").list();
    // list gives null while the directory does not exist, read as no blocks.
    return names == null ? Set.of() : new HashSet<>(Arrays.asList(names));
  }

  private static AlertDialog downloadFromTheMenu(PilotRouteActivity activity) {
    // Back opens the menu, whose item 1 starts the download; the latest dialog after the click is
    // returned.
    activity.onBackPressed();
    AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(1);
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void downloadAllGraphicsOnWifi() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      PilotRouteActivity activity = AppHost.launch();
      AppHost.showGame(activity);

      AlertDialog progress = downloadFromTheMenu(activity);
      assertEquals("Graphics on device", shadowOf(progress).getTitle().toString());
      AppHost.await(() -> "Graphics ready on device.".equals(ShadowToast.getTextOfLatestToast()));
      // Exactly the set's blocks are cached, nothing more.
      assertEquals(blocks("set-a"), cached(activity));

      // On mobile data the whole download is refused with a toast.
      AppHost.network(true, false);
      downloadFromTheMenu(activity);
      assertEquals("Connect to Wi-Fi to download all graphics.", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test public void pauseStopsTheDownload() throws Exception {
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      PilotRouteActivity activity = AppHost.launch();
      AppHost.showGame(activity);
      // The negative button halts the download, so fewer blocks than the set holds are cached.
      downloadFromTheMenu(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      AppHost.await(() -> "Download paused.".equals(ShadowToast.getTextOfLatestToast()));
      assertTrue(cached(activity).size() < blocks("set-a").size());
    }
  }

  private static WebResourceResponse asset(WebView web, String path, String... headers) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        AppHost.request("https://game.example" + path, "GET", false, false, headers));
  }

  @Test public void thePageGetsGraphicsFromTheCache() throws Exception {
    WebView web;
    byte[] expected = Arrays.copyOfRange(PortalStandIn.make("set-a", 0), 131_000, 131_101);
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      web = AppHost.showGame(AppHost.launch());
      // Asset ranges come in X-BribeTix-Asset-Range and are inclusive, so 131000 to 131100 is 101
      // bytes of the 300000-byte file, answered 206.
      WebResourceResponse part = asset(web, "/things/set-a/Tibia.spr", "X-BribeTix-Asset-Range", "bytes=131000-131100");
      assertEquals(206, part.getStatusCode());
      assertEquals("bytes 131000-131100/300000", part.getResponseHeaders().get("Content-Range"));
      assertArrayEquals(expected, part.getData().readAllBytes());
      // A plain Range header is not intercepted: null leaves the request to the WebView.
      assertNull(asset(web, "/things/set-a/Tibia.spr", "Range", "bytes=0-10"));
    }
    // With the portal gone, the same range comes from the cached blocks.
    WebResourceResponse again = asset(web, "/things/set-a/Tibia.spr", "X-BribeTix-Asset-Range", "bytes=131000-131100");
    assertArrayEquals(expected, again.getData().readAllBytes());

    try (StandIn corrupt = StandIn.portal(1, 2, "set-b", "--corrupt")) {
      assertEquals(503, asset(web, "/things/set-b/Tibia.dat", "X-BribeTix-Asset-Range", "bytes=0-10").getStatusCode());
    }
  }
}
