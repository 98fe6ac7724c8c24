package com.bribetix.mobile.ts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;

/**
 * A launched app with the relay stand-in serving, and the page's and Android's parts of the route
 * pilot: the page's route port (it acknowledges every frame it gets), the notification permission
 * and the service started as the app asks.
 */
final class RouteHost implements AutoCloseable {
  static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";
  static final String TOKEN = "radbrws.draco1.abc";
  static final String ENDPOINT = "wss://relay-a.studio.example/tcp?host=perseus/draco&sessionToken=" + TOKEN;
  /** A walk from (100,100) east, east, south; "speed" 220 on ground 100 is a step each 200 ms. */
  static final String ROUTE = "{\"key\":[1,2,3,4],\"directions\":[1,1,7],\"groundSpeeds\":[100,100,100,100],"
      + "\"player\":5000,\"x\":100,\"y\":100,\"z\":7,\"speed\":220,\"sequenced\":false,\"sequence\":0,"
      + "\"cycleStart\":-1}";

  final StandIn relay;
  final ActivityController<PilotRouteActivity> controller;
  final WebView web;
  RoboWebMessagePort page;
  ServiceController<PilotRouteService> service;
  private int acknowledged, seen;

  RouteHost(String... blocked) throws Exception {
    List<String> options = new ArrayList<>(List.of("--key", "1,2,3,4", "--x", "100", "--y", "100", "--z", "7"));
    if (blocked.length > 0) options.addAll(List.of("--blocked", blocked[0]));
    relay = StandIn.relay(options.toArray(new String[0]));
    try (StandIn portal = StandIn.portal(1, 2, "set-a")) {
      AppHost.phone();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
      controller = AppHost.controller();
      web = AppHost.showGame(controller.get());
    }
    page = AppHost.handshake(web, "/android/route-port", "X-BribeTix-Route", ID);
  }

  /** Opens the link to the relay and waits for "open". */
  RouteHost connected() throws Exception {
    send("c" + ENDPOINT);
    await("open");
    return this;
  }

  /** Watches and arms the saved route, then hides the app so the walk runs. */
  RouteHost walking(String route) throws Exception {
    send("w");
    await("swatch-ready");
    send("r" + route);
    await("sarmed");
    hide();
    await("srunning");
    return this;
  }

  /** The user leaves the app, and comes back to it. */
  void hide() {
    controller.pause().stop();
  }

  void show() {
    controller.restart().resume();
  }

  void send(String message) {
    page.postMessage(new WebMessage(message));
    android();
  }

  List<String> received() {
    return page.getReceivedMessages();
  }

  /** Android's part: stops and starts the route service as the app asked. */
  void android() {
    service = AppHost.deliver(PilotRouteService.class, service);
  }

  /** The route pilot's notification as it is shown now. */
  Notification notice() {
    return shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getNotification(7231);
  }

  /** The user taps one of the notification's buttons. */
  void tap(Notification.Action button) {
    service.withIntent(shadowOf(button.actionIntent).getSavedIntent()).startCommand(0, 2);
  }

  /** A new page in the same WebView asks for the route port. */
  void reload(String id) {
    page = AppHost.handshake(web, "/android/route-port", "X-BribeTix-Route", id);
    acknowledged = seen = 0;
  }

  /** Runs the app, the page and the clock, 100 ms a turn, until the condition holds. */
  void run(BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      AppHost.later(0);
      android();
      List<String> messages = received();
      for (; acknowledged < messages.size(); acknowledged++) {
        char kind = messages.get(acknowledged).charAt(0);
        if (kind == 'b' || kind == 't') page.postMessage(new WebMessage("a"));
      }
      if (condition.getAsBoolean()) return;
      Thread.sleep(5);
      AppHost.later(100);
    }
    throw new AssertionError("not reached; the page got " + received());
  }

  /** Runs until the page gets a message that starts so; returns it. */
  String await(String prefix) throws Exception {
    String[] found = new String[1];
    run(() -> {
      for (; found[0] == null && seen < received().size(); seen++)
        if (received().get(seen).startsWith(prefix)) found[0] = received().get(seen);
      return found[0] != null;
    });
    return found[0];
  }

  long count(String prefix) {
    return received().stream().filter(message -> message.startsWith(prefix)).count();
  }

  @Override public void close() throws Exception {
    relay.close();
  }
}
