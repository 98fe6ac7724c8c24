/*
 * Records the default network's changes, each with its wall-clock time, so the page can ask what
 * happened to the connection in a window of its own clock. The callback runs on the given handler
 * (the main thread) and window is called from the WebView's request thread, so the bounded history
 * is guarded by its own monitor.
 */
package com.bribetix.mobile.ts;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidNetworkTrace {
  /** Transport names by transport constant, 0 (cellular) to 6 (LoWPAN). */
  private static final String[] TRANSPORTS =
      {"cellular", "wifi", "bluetooth", "ethernet", "vpn", "wifi-aware", "lowpan"};
  /** Only the most recent changes are kept; older ones are dropped first. */
  private static final int LIMIT = 256;

  private static final class Change {
    final long at;
    final String event;
    final NetworkCapabilities capabilities;

    Change(long at, String event, NetworkCapabilities capabilities) {
      this.at = at;
      this.event = event;
      this.capabilities = capabilities;
    }
  }

  private final ConnectivityManager manager;
  private final ArrayDeque<Change> history = new ArrayDeque<>();
  private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) { record("available", null); }
    @Override public void onLost(Network network) { record("lost", null); }
    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      record("capabilities", capabilities);
    }
  };

  AndroidNetworkTrace(ConnectivityManager manager, Handler handler) {
    this.manager = manager;
    manager.registerDefaultNetworkCallback(callback, handler);
  }

  private void record(String event, NetworkCapabilities capabilities) {
    synchronized (history) {
      if (history.size() == LIMIT) history.removeFirst();
      history.addLast(new Change(System.currentTimeMillis(), event, capabilities));
    }
  }

  /** The changes from start to end inclusive, oldest first; a window that ends first is refused. */
  JSONArray window(long start, long end) throws JSONException {
    if (end < start) throw new IllegalArgumentException("Window ends before it starts");
    JSONArray changes = new JSONArray();
    synchronized (history) {
      for (Change change : history) {
        if (change.at < start || change.at > end) continue;
        JSONObject entry = new JSONObject().put("at", change.at).put("event", change.event);
        if (change.capabilities != null) {
          JSONArray transports = new JSONArray();
          for (int i = 0; i < TRANSPORTS.length; i++)
            if (change.capabilities.hasTransport(i)) transports.put(TRANSPORTS[i]);
          entry.put("transports", transports)
              .put("internet", change.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
              .put("validated", change.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
              .put("captivePortal", change.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
        }
        changes.put(entry);
      }
    }
    return changes;
  }

  void close() {
    manager.unregisterNetworkCallback(callback);
  }
}
