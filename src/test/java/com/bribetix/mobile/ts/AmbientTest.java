/*
 * Drives the ambient track and walk messages of the game page's port under Robolectric. open shows
 * the game on a phone and runs the ambient port handshake; android() then plays Android's part,
 * delivering the service starts and stops the page's messages caused to one AmbientPlaybackService
 * controller. Every MediaPlayer created is recorded in order, so players counts creations and ends
 * with the newest.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bribetix.mobile.R;
import android.media.MediaPlayer;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AmbientTest {
  private static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";
  private final List<MediaPlayer> players = new ArrayList<>();
  private ServiceController<AmbientPlaybackService> service;
  private ActivityController<PilotRouteActivity> controller;
  private WebView web;

  /** Android's part: stops and starts the service as the app asked since the last call. */
  private void android() {
    // The controller comes back null once the service was stopped, and a fresh one is built on the
    // next start.
    service = AppHost.deliver(AmbientPlaybackService.class, service);
  }

  private MediaPlayer playing(int track) {
    // Only the newest player is checked; its resource id is compared through the android.resource
    // URI Robolectric records as its data source.
    MediaPlayer player = players.get(players.size() - 1);
    assertEquals(DataSource.toDataSource("android.resource://com.bribetix.mobile.ts/" + track),
        shadowOf(player).getDataSource());
    assertTrue(player.isPlaying());
    assertTrue(player.isLooping());
    return player;
  }

  private RoboWebMessagePort open() throws Exception {
    StandIn portal = StandIn.portal(1, 2, "set-a");
    try (portal) {
      AppHost.phone();
      // Every data source gets media info, 500 ms long with no preparation delay, which the shadow
      // player needs to be created and prepared.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      controller = AppHost.controller();
      web = AppHost.showGame(controller.get());
    }
    return AppHost.handshake(web, "/android/ambient-port", "X-BribeTix-Ambient", ID);
  }

  @Test public void thePageChoosesTheAmbientTrack() throws Exception {
    RoboWebMessagePort page = open();
    page.postMessage(new WebMessage("forest"));
    android();
    MediaPlayer forest = playing(R.raw.forest);

    page.postMessage(new WebMessage("cave"));
    android();
    // A new track replaces the player: forest's ends, so two players exist in all.
    assertEquals(2, players.size());
    playing(R.raw.cave);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(forest).getState());
    // An unknown name creates no player.
    page.postMessage(new WebMessage("jazz"));
    android();
    assertEquals(2, players.size());
    page.postMessage(new WebMessage("off"));
    android();
    assertNull(service);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

    // Hidden, the choice of forest starts nothing; the start that follows must bring it back.
    controller.stop();
    page.postMessage(new WebMessage("forest"));
    android();
    assertNull(service);
    controller.start();
    android();
    playing(R.raw.forest);

    // A second handshake on the same page gets no port, and a new page load closes the one handed
    // out.
    assertNull(AppHost.handshake(web, "/android/ambient-port", "X-BribeTix-Ambient", ID));
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://game.example/", null);
    assertTrue(page.getConnectedPort().isClosed());
  }

  @Test public void walkRequestsAreAnsweredAfterTheirDelay() throws Exception {
    RoboWebMessagePort page = open();
    // walk:id:delay is answered with walk:id once the main thread's clock has moved by the delay,
    // 250 ms here, and not a millisecond before.
    page.postMessage(new WebMessage("walk:7:250"));
    AppHost.later(249);
    assertTrue(page.getReceivedMessages().isEmpty());
    AppHost.later(1);
    assertEquals(List.of("walk:7"), page.getReceivedMessages());

    page.postMessage(new WebMessage("walk:8:250"));
    page.postMessage(new WebMessage("walk:cancel"));
    page.postMessage(new WebMessage("walk:9:250"));
    page.postMessage(new WebMessage("walk:10:100"));
    page.postMessage(new WebMessage("walk:11:15001"));
    AppHost.later(16_000);
    // Only walk:10 is expected: walk:8 is cancelled, walk:9 goes unanswered once walk:10 follows,
    // and walk:11 with 15001 ms gets no answer even after 16 s.
    assertEquals(List.of("walk:7", "walk:10"), page.getReceivedMessages());

    page.postMessage(new WebMessage("walk:12:250"));
    // Stopping and starting the activity drops the pending walk:12.
    controller.stop();
    controller.start();
    AppHost.later(300);
    assertFalse(page.getReceivedMessages().contains("walk:12"));
  }
}
