package com.bribetix.mobile.ts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Method;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Android's part around the app under Robolectric: the network, Firebase's start, the clock. */
final class AppHost {
  private AppHost() {}

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Firebase's init provider, which Android starts before the app. Firebase keeps its app and its
   * topic store in statics, which would outlive this test's application: they are cleared first.
   */
  static void startFirebase() {
    FirebaseApp.clearInstancesForTest();
    try {
      Method clear = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
      clear.setAccessible(true);
      clear.invoke(null);
    } catch (ReflectiveOperationException error) {
      throw new AssertionError(error);
    }
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bribetix.mobile.ts.firebaseinitprovider");
  }

  /** The active network, with the internet capability up as on a phone; wifi or mobile data. */
  static void network(boolean internet, boolean wifi) {
    ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (internet) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI
        : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** A phone on Wi-Fi with the internet up, and Firebase started, as before the launcher starts the app. */
  static void phone() {
    network(true, true);
    startFirebase();
  }

  static PilotRouteActivity launch() {
    return controller().get();
  }

  static ActivityController<PilotRouteActivity> controller() {
    return Robolectric.buildActivity(PilotRouteActivity.class).setup();
  }

  /**
   * The page's part of a port handshake: a subresource GET of path with the header, then the port
   * the app created and posted to the page, or null when it made none.
   */
  static RoboWebMessagePort handshake(WebView web, String path, String header, String id) {
    int before = shadowOf(web).getCreatedPorts().size();
    WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        request("https://game.example" + path, "GET", false, false, header, id));
    if (response.getStatusCode() != 204) throw new AssertionError("handshake answered " + response.getStatusCode());
    later(0);
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    return ports.size() == before ? null : ports.get(ports.size() - 1)[1];
  }

  /** The page's part of the launch: the game loads and answers that #app exists. */
  static WebView showGame(android.app.Activity activity) throws InterruptedException {
    await(() -> web(activity) != null && shadowOf(web(activity)).getLastLoadedUrl() != null);
    WebView game = web(activity);
    String url = shadowOf(game).getLastLoadedUrl();
    shadowOf(game).getWebViewClient().onPageStarted(game, url, null);
    shadowOf(game).getWebViewClient().onPageFinished(game, url);
    await(() -> shadowOf(game).getLastEvaluatedJavascriptCallback() != null);
    shadowOf(game).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(Looper.getMainLooper()).idle();
    return game;
  }

  /** A request the page makes, as the WebView hands it to its client. */
  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture,
      String... headers) {
    Map<String, String> fields = new HashMap<>();
    for (int i = 0; i < headers.length; i += 2) fields.put(headers[i], headers[i + 1]);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return fields; }
    };
  }

  /**
   * Android's part for one service: stops it and starts it as the app asked since the last call,
   * ignoring other services' requests. Returns the running service, or null.
   */
  static <S extends Service> ServiceController<S> deliver(Class<S> type, ServiceController<S> service) {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
      if (service != null && intent.getComponent().getClassName().equals(type.getName())) {
        service.destroy();
        service = null;
      }
    }
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (!intent.getComponent().getClassName().equals(type.getName())) continue;
      if (service == null) service = Robolectric.buildService(type, intent).create();
      service.withIntent(intent).startCommand(0, 1);
    }
    return service;
  }

  /** Runs the main thread, in real time, until the condition holds; fails after 20 s. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("condition not reached");
  }

  /** Moves the main thread's clock on. */
  static void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The game WebView in the activity's frame, or null while none is shown. */
  static WebView web(android.app.Activity activity) {
    ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < frame.getChildCount(); i++) {
      View child = frame.getChildAt(i);
      if (child instanceof WebView) return (WebView) child;
    }
    return null;
  }
}
