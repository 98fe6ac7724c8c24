/*
 * Schedules one delayed reply per page request: a "walk:<id>:<ms>" message arms a runnable on the
 * handler that later posts "walk:<id>" through the given port, replacing any earlier armed reply.
 * The pending field is shared by receive, cancel and the runnable itself.
 */
package com.bribetix.mobile.ts;

import android.os.Handler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers timed walk requests from the page by posting a delayed reply on the main handler.
 */
final class WalkDeadline {
  // Captures the request id and the delay in milliseconds.
  private static final Pattern REQUEST = Pattern.compile("walk:([0-9]{1,15}):([0-9]{1,5})");

  private final Handler main;
  /**
   * Holds the single armed reply, or null when nothing is scheduled.
   */
  private Runnable pending;

  WalkDeadline(Handler main) {
    this.main = main;
  }

  /** Throw away the currently armed deadline, if any. */
  void cancel() {
    if (pending != null) main.removeCallbacks(pending);
    pending = null;
  }

  /** Handles one message from the page: either a cancel or a timed walk request. */
  void receive(String message, WebMessagePort port) {
    if ("walk:cancel".equals(message)) {
      cancel();
      return;
    }
    Matcher match = REQUEST.matcher(message);
    if (!match.matches()) return;
    // Group 2 has at most five digits, so parsing cannot overflow; "walk:7:250" yields 250.
    int timeoutMillis = Integer.parseInt(match.group(2));
    // Requests with a delay above 15 seconds are ignored.
    if (timeoutMillis > 15000) return;
    // Drops any earlier deadline so only the newest request's reply can fire.
    cancel();
    // The reply echoes only the id, e.g. "walk:7".
    final String reply = "walk:" + match.group(1);
    pending =
        () -> {
          // Cleared on firing, so pending never refers to a callback that has already run.
          pending = null;
          try {
            port.postMessage(new WebMessage(reply));
          } catch (IllegalStateException ignored) {
            // Port already closed.
          }
        };
    main.postDelayed(pending, timeoutMillis);
  }
}
