/*
 * Connects a Pilot page in the game WebView to a WebSocket server through a WebMessageChannel,
 * with at most one open Link per activity. A subresource request to the route-port path makes bind
 * hand the page one port. The page then sends commands whose first character picks the action.
 * Socket frames flow back through a bounded queue with acknowledgement-based flow control, while
 * PilotRouteCore runs timed automation driven by the pulse. PilotRouteService keeps work alive
 * while the activity is stopped, and onStart/onStop flip visible and lock or restore the game
 * display. Link state changes only on the main-thread Handler ui, and socket callbacks post onto
 * it.
 */
package com.bribetix.mobile.ts;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts game-served Pilot pages, accepting automation only from the official HTTPS origin. */
public final class PilotRouteActivity extends GameActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to results
     * carrying this code.
     */
    static final int NOTIFY_PERMISSION = 324;

    /**
     * One page connection, which also serves as the Peer that PilotRouteCore uses to send bytes
     * and report status. Apart from the atomic counters, its fields are read and written only on
     * the ui thread.
     */
    final class Link implements PilotRouteCore.Peer {
        final WebMessagePort port;
        private WebSocketClient socket;
        final PilotRouteCore core;
        /**
         * Watchdog for a locked display: fails the link when the page stops acknowledging frames.
         */
        private final Runnable deliveryCheck = this::checkDelivery;
        /**
         * Elapsed-realtime of the last page ack, or of the moment an in-flight window opened; the
         * delivery checks compare it against 15 seconds.
         */
        private long lastGameAck;
        private boolean checkingDelivery;
        private boolean reconnectAllowed;
        final WebView game;
        final String userAgent;
        /**
         * Frames waiting for the page, each prefixed 'b', 't', 'h' or 's'; queueChars holds their
         * total length, and incoming caps it at 12_582_912 chars and 8192 entries.
         */
        final ArrayDeque<String> queue = new ArrayDeque<>();
        private int queueChars;
        /**
         * Set once the socket thread exceeds the posting limits; after that every further frame is
         * dropped and a single failure is posted.
         */
        final AtomicBoolean overloaded = new AtomicBoolean();
        /**
         * Bytes and chunks posted to ui but not yet processed; the socket thread adds to them and
         * the posted runnable subtracts the same amounts.
         */
        final AtomicInteger postedBytes = new AtomicInteger();
        final AtomicInteger postedChunks = new AtomicInteger();
        /**
         * Time the pulse is currently posted for, or Long.MAX_VALUE when none is posted, so
         * schedulePulse can skip reposting the same time.
         */
        private long scheduledAt = Long.MAX_VALUE;
        private boolean closed;
        private boolean clientClosing;
        boolean fullAutomation;
        private boolean serviceRequested;
        boolean watching;
        boolean idleSession;
        boolean liveNavigation;
        boolean pausePending;
        /**
         * Armed by pauseLive for 3 seconds; if the page has not confirmed with 'k' by then, the
         * link closes as interrupted.
         */
        private final Runnable pauseTimeout = () -> {
            if (pausePending && !closed) fail("interrupted");
        };
        /**
         * Frames sent to the page that it has not yet acknowledged with 'a'; pump keeps this at 8
         * or fewer.
         */
        private int inFlight;
        private boolean historyOpen;
        /**
         * Latest terminal status message, held back until open history is closed, then sent;
         * saveUndeliveredOutcome stores it if it is never delivered.
         */
        private String pendingTerminal;
        private long terminalAt;
        private boolean watchPendingPermission;
        private boolean waitingForPermission, waitingForSettings;
        private boolean outcomeSaved;
        private AutomationNotificationDialog notificationDialog;

        /**
         * Runs the core tick at its wake time. scheduledAt is cleared first so that the
         * schedulePulse call inside serviceState posts the next wake instead of treating it as
         * already scheduled.
         */
        final Runnable pulse = new Runnable() {
            @Override public void run() {
                scheduledAt = Long.MAX_VALUE;
                if (closed) return;
                try {
                    core.tick(SystemClock.elapsedRealtime());
                    serviceState();
                } catch (RuntimeException e) {
                    fail();
                }
            }
        };

        Link(WebMessagePort port, WebView game) {
            core = new PilotRouteCore(this);
            this.port = port;
            this.game = game;
            // The user agent is captured once so connect can forward the page's own user agent to
            // the server.
            userAgent = game.getSettings().getUserAgentString();
        }
        /**
         * Reposts the pulse only when the core's next wake time changes. For example, if
         * nextWakeAt is 500 ms ahead, the pulse is posted with a 500 ms delay, and a wake time
         * already in the past is posted with delay 0. A closed link maps to Long.MAX_VALUE, which
         * removes the pulse.
         */
        private void schedulePulse() {
            long at = closed ? Long.MAX_VALUE : core.nextWakeAt();
            if (at == scheduledAt) return;
            ui.removeCallbacks(pulse);
            scheduledAt = at;
            if (at != Long.MAX_VALUE)
                ui.postDelayed(pulse, Math.max(0, at - SystemClock.elapsedRealtime()));
        }
        /**
         * Dispatches one page command by its first character. Empty, null or over-400_000-char
         * messages throw, and the port callback in bind turns any throw into fail().
         */
        void fromPage(String message) throws Exception {
            if (message == null || message.isEmpty() || message.length() > 400_000) throw new IllegalArgumentException();
            if (message.charAt(0) == 'c') {
                // 'c' opens the socket to the endpoint given after the letter; only one socket is
                // allowed per link.
                connect(message.substring(1));
            } else if (message.charAt(0) == 'x') {
                // 'x' closes on request; clientClosing keeps end from treating the resulting close
                // as a chance to recover.
                clientClosing = true;
                if (socket == null) end(CloseFrame.NORMAL);
                else socket.close(CloseFrame.NORMAL);
            } else if (message.charAt(0) == 'a') {
                // 'a' is one acknowledgement; an ack with nothing in flight is ignored, but pump
                // still runs.
                if (inFlight > 0) {
                    inFlight--;
                    lastGameAck = SystemClock.elapsedRealtime();
                }
                pump();
            } else if (socket != null && socket.isOpen()) {
                if (message.charAt(0) == 'b') {
                    core.webFrame(Base64.decode(message.substring(1), Base64.NO_WRAP),
                            SystemClock.elapsedRealtime());
                    serviceState();
                } else if (message.charAt(0) == 't') socket.send(message.substring(1));
                else if (message.charAt(0) == 'g' || message.charAt(0) == 'G')
                    explainNotifications(message.substring(1), message.charAt(0) == 'G');
                else if ((message.charAt(0) == 'W' || message.charAt(0) == 'N')
                        && !core.engaged() && (visible || watching || idleSession || recoveryOwner == this)) {
                    fullAutomation = true;
                    watching = true;
                    idleSession = false;
                    liveNavigation = message.charAt(0) == 'N';
                    // Reconnection after a temporary close is allowed only for exactly "W+" or
                    // "N+".
                    reconnectAllowed = message.length() == 2 && message.charAt(1) == '+';
                    // A new page taking over a recovering session ends the recovery without
                    // restoring the display; 'v-' tells it the display is still locked.
                    if (recoveryOwner == this) {
                        finishRecovery(false);
                        if (lockedDisplay != null) sendPort("v-");
                    }
                    enableWatch();
                } else if (message.charAt(0) == 'W' || message.charAt(0) == 'N') {
                    status("unavailable", 0, 0);
                } else if (message.charAt(0) == 'w' && !fullAutomation) {
                    if (visible) { watching = true; enableWatch(); }
                    else status("unavailable", 0, 0);
                }
                else if (message.charAt(0) == 'u') {
                    // 'u' stops watching. In full automation it also restores the display, unless
                    // a pause handshake, an idle session or a recovery still needs it locked.
                    watching = false;
                    liveNavigation = false;
                    watchPendingPermission = false;
                    if (fullAutomation && !pausePending && !idleSession && recoveryOwner != this) restoreGameDisplay();
                    if (core.engaged()) core.pause(SystemClock.elapsedRealtime());
                    serviceState();
                }
                else if (message.charAt(0) == 'k' && pausePending) {
                    // 'k' confirms a pause started by pauseLive. For example, when hidden with no
                    // watch and a locked display, idleSession becomes true and the display stays
                    // locked; otherwise the display is restored.
                    pausePending = false;
                    ui.removeCallbacks(pauseTimeout);
                    idleSession = !visible && !watching && lockedDisplay != null;
                    if (!watching && !idleSession) restoreGameDisplay();
                    PilotRouteService.refresh(this);
                    serviceState();
                }
                else if (message.charAt(0) == 'f') {
                    // 'f' moves the core to foreground timing.
                    core.foreground(SystemClock.elapsedRealtime());
                    serviceState();
                }
                else if (message.charAt(0) == 'p') pause();
                else if (message.charAt(0) == 'r' && !fullAutomation)
                    arm(new JSONObject(message.substring(1)));
            }
        }
        /**
         * Builds the socket with a fixed Origin header; the endpoint is rejected if a socket
         * already exists or it exceeds 12_000 chars.
         */
        private void connect(String endpoint) throws Exception {
            if (socket != null || endpoint.length() > 12_000) throw new IllegalArgumentException();
            URI server = PilotEndpoint.parse(endpoint);
            Map<String, String> headers = new HashMap<>();
            headers.put("Origin", "https://play.pilot.example");
            // Only a bounded user agent without CR or LF is forwarded, since either character
            // would split the header.
            if (userAgent != null && userAgent.length() <= 1024 && userAgent.indexOf('\r') < 0
                    && userAgent.indexOf('\n') < 0) headers.put("User-Agent", userAgent);
            Uri grant = Uri.parse(endpoint);
            // With remembered=1, a Cookie header is added, built by PilotDracoGrant from the
            // session token and the cookies stored for the server's https page.
            if ("1".equals(grant.getQueryParameter("remembered"))) {
                String page = "https://" + server.getRawAuthority() + server.getRawPath();
                String allowlisted = PilotDracoGrant.select(grant.getQueryParameter("sessionToken"),
                        CookieManager.getInstance().getCookie(page));
                headers.put("Cookie", allowlisted);
            }
            // No extensions, a 2_097_152-byte maximum frame and a 12_000 ms connect timeout.
            socket = new WebSocketClient(server, new Draft_6455(Collections.emptyList(), 2_097_152),
                    headers, 12_000) {
                @Override protected void onSetSSLParameters(SSLParameters parameters) {
                    super.onSetSSLParameters(parameters);
                    // Verify the server host name during the TLS handshake.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                }
                @Override public void onOpen(ServerHandshake handshake) {
                    // Socket callbacks run off the main thread, so each one posts its work to ui
                    // before touching link state.
                    ui.post(() -> { if (!closed) sendPort("open"); });
                }
                @Override public void onMessage(String text) { incoming(null, text); }
                @Override public void onMessage(ByteBuffer dataBuffer) {
                    // Copies the remaining bytes, since the buffer belongs to the socket library.
                    byte[] data = new byte[dataBuffer.remaining()];
                    dataBuffer.get(data);
                    incoming(data, null);
                }
                @Override public void onClose(int code, String text, boolean fromServer) {
                    ui.post(() -> end(code));
                }
                @Override public void onError(Exception e) {
                    ui.post(() -> { if (!closed) sendPort("error"); });
                }
            };
            socket.setTcpNoDelay(true);
            socket.connect();
        }
        /**
         * Runs on the socket thread. Text is counted at two bytes per char. Once more than
         * 8_388_608 bytes or 8192 chunks are waiting to be processed, the link is overloaded and
         * fails once with buffer-full.
         */
        private void incoming(byte[] data, String text) {
            if (overloaded.get()) return;
            int length = data == null ? text.length() * 2 : data.length;
            boolean byteLimit = postedBytes.addAndGet(length) > 8_388_608;
            boolean chunkLimit = postedChunks.incrementAndGet() > 8192;
            if (chunkLimit || byteLimit) {
                if (overloaded.compareAndSet(false, true)) ui.post(() -> fail("buffer-full"));
                return;
            }
            ui.post(() -> {
                // The counters are released before the closed check, so they drain even after the
                // link closes.
                postedBytes.addAndGet(-length);
                postedChunks.decrementAndGet();
                if (closed) return;
                try {
                    // Binary frames are base64-encoded with prefix 'b'; text frames get prefix
                    // 't'.
                    String frame = (data != null ? 'b' + Base64.encodeToString(data, Base64.NO_WRAP)
                            : 't' + text);
                    if (queueChars + frame.length() > 12_582_912 || queue.size() >= 8192) {
                        fail("buffer-full");
                        return;
                    }
                    queue.add(frame);
                    queueChars += frame.length();
                    pump();
                    // Outside full automation the core also sees every binary frame; its state is
                    // synced only if it was engaged before the frame.
                    if (data != null && !fullAutomation) {
                        boolean active = core.engaged();
                        core.incoming(data, SystemClock.elapsedRealtime());
                        if (active) serviceState();
                    }
                } catch (RuntimeException e) {
                    fail();
                }
            });
        }
        /**
         * Sends queued frames while fewer than 8 are unacknowledged. Non-data frames ('h' markers
         * and 's' statuses) wait until inFlight is 0, so they always follow every earlier data
         * frame. For example, with queue [b, b, s] and inFlight 1, both b frames go (inFlight 3)
         * and s waits for three acks.
         */
        private void pump() {
            while (!closed && inFlight < 8 && !queue.isEmpty()) {
                String frame = queue.peekFirst();
                boolean resettable = frame.charAt(0) == 'b' || frame.charAt(0) == 't';
                if (!resettable && inFlight != 0) return;
                queue.removeFirst();
                queueChars -= frame.length();
                if (resettable) {
                    // Opening a new window restarts the idle clock, so delivery time is measured
                    // from the first frame sent.
                    if (inFlight == 0) lastGameAck = SystemClock.elapsedRealtime();
                    inFlight++;
                }
                sendPort(frame);
                // Once the terminal status has been delivered it no longer needs saving or
                // resending.
                if (frame.equals(pendingTerminal)) pendingTerminal = null;
            }
            finishHistoryIfCaughtUp();
            // While the display is locked, at most one delivery check runs at a time, first due 15
            // seconds out.
            if (lockedDisplay != null && inFlight > 0 && !checkingDelivery) {
                checkingDelivery = true;
                lastGameAck = SystemClock.elapsedRealtime();
                ui.postDelayed(deliveryCheck, 15_000);
            }
        }
        /**
         * Called from onStart before the display is restored; a locked display with frames
         * unacknowledged for 15 seconds or more means the hidden page stalled.
         */
        void checkBeforeReturn() {
            if (lockedDisplay == null || inFlight <= 0) return;
            if (SystemClock.elapsedRealtime() - lastGameAck >= 15_000) fail("interrupted");
        }
        /**
         * Re-arms for the remaining time. For example, with the last ack 6 seconds ago, the next
         * check runs 9_000 ms later.
         */
        private void checkDelivery() {
            checkingDelivery = false;
            if (closed || lockedDisplay == null || inFlight == 0) return;
            long idle = SystemClock.elapsedRealtime() - lastGameAck;
            if (idle >= 15_000) { fail("interrupted"); return; }
            checkingDelivery = true;
            ui.postDelayed(deliveryCheck, 15_000 - idle);
        }
        /**
         * Closes history with 'h-' once the page is visible, the core has stopped running and
         * every frame has been delivered and acknowledged, then sends any held terminal status.
         */
        private void finishHistoryIfCaughtUp() {
            if (!historyOpen || closed || !visible || core.running()
                    || inFlight != 0 || !queue.isEmpty()) return;
            historyOpen = false;
            sendPort("h-");
            if (pendingTerminal != null) {
                sendPort(pendingTerminal);
                pendingTerminal = null;
            }
        }
        /**
         * A closed port throws IllegalStateException, which disposes the link.
         */
        void sendPort(String message) {
            if (closed) return;
            try { port.postMessage(new WebMessage(message)); }
            catch (IllegalStateException e) { dispose(); }
        }
        /**
         * Peer send used by the core; it throws unless the socket is open, so a core call made
         * after a close fails.
         */
        @Override public void send(byte[] data) { if (socket == null || !socket.isOpen()) throw new IllegalStateException(); socket.send(data); }
        /**
         * Formats status as 's' + state + ',' + steps + ',' + elapsed, for example
         * "srunning,3,1500". The first running status queues 'h+' ahead of any later data.
         */
        @Override public void status(String state, int steps, long elapsed) {
            String message = 's' + state + ',' + steps + ',' + elapsed;
            if ("running".equals(state) && !historyOpen) {
                historyOpen = true;
                queue.add("h+");
                queueChars += 2;
                pump();
            }
            // Progress statuses bypass the queue and reach the page at once.
            if ("armed".equals(state) || "running".equals(state) || "watch-ready".equals(state)) {
                sendPort(message);
            } else {
                watching = false;
                // Any other status ends watching, and all but permission and unavailable are
                // recorded as the terminal outcome with a wall-clock time.
                if (!"permission".equals(state) && !"unavailable".equals(state)) {
                    pendingTerminal = message;
                    terminalAt = System.currentTimeMillis();
                }
                // While history is open the terminal status is held for finishHistoryIfCaughtUp;
                // otherwise it is queued behind all pending data.
                if (historyOpen && message.equals(pendingTerminal)) finishHistoryIfCaughtUp();
                else { queue.add(message); queueChars += message.length(); pump(); }
            }
            if (PilotRouteService.ready(this)) PilotRouteService.refresh(this);
        }
        private boolean needsPermission() {
            // On API 33+ notifications need a runtime grant.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                            != PackageManager.PERMISSION_GRANTED;
        }
        private void dismissNotificationDialog() {
            if (notificationDialog != null) notificationDialog.dismiss();
            notificationDialog = null;
        }
        /**
         * Explains why notifications are needed, keyed per page token. When notifications already
         * work it just retries a pending watch. 'g' shows the dialog only if this token was never
         * explained and the permission never asked for; 'G' shows it again, with a no-thanks
         * option.
         */
        private void explainNotifications(String token, boolean automatic) {
            if (closed || !visible || isFinishing() || isDestroyed()
                    || token.isEmpty() || token.length() > 256) return;
            // Only one dialog or outstanding permission/settings round trip at a time.
            if (notificationDialog != null || waitingForSettings || waitingForPermission) return;
            boolean permission = needsPermission();
            if (!permission && PilotRouteService.notificationsEnabled(PilotRouteActivity.this)) {
                retryNotificationWatch();
                return;
            }
            SharedPreferences preferences = getSharedPreferences("automation", MODE_PRIVATE);
            String explainedKey = "explained:" + token;
            String hideKey = "hideRouteReminder:" + token;
            if (preferences.getBoolean(hideKey, false)) return;
            // The system rationale flag counts as having asked before.
            boolean asked = preferences.getBoolean("askedNotifications", false)
                    || (permission && shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"));
            boolean explained = preferences.getBoolean(explainedKey, false) || asked;
            if (explained && !automatic) return;
            // The runtime prompt is offered only once; after that the dialog sends the user to
            // settings.
            boolean request = permission && !asked;
            boolean showNoThanks = explained;
            notificationDialog = new AutomationNotificationDialog(PilotRouteActivity.this, request, showNoThanks,
                    () -> {
                if (closed || !visible) return;
                try {
                    if (request) {
                        waitingForPermission = true;
                        preferences.edit().putBoolean("askedNotifications", true).apply();
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTIFY_PERMISSION);
                    } else {
                        // With app notifications on, the route channel's settings open; with them
                        // off, the app-level settings open.
                        boolean channelAvailable = getSystemService(NotificationManager.class)
                                .areNotificationsEnabled();
                        Intent intent = new Intent(channelAvailable
                                ? "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
                                : "android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        if (channelAvailable) intent.putExtra("android.provider.extra.CHANNEL_ID", PilotRouteService.CHANNEL);
                        waitingForSettings = true;
                        startActivity(intent);
                    }
                } catch (RuntimeException e) {
                    // If the request or settings screen cannot start, the waits are cleared so
                    // later retries are possible, and a waiting watch reports permission.
                    waitingForPermission = false;
                    waitingForSettings = false;
                    if (watchPendingPermission) status("permission", 0, 0);
                }
            }, () -> preferences.edit().putBoolean(hideKey, true).apply());
            // Clears the field only for the same dialog, so a newer dialog is not lost.
            notificationDialog.setOnDismissListener(dialog -> {
                if (notificationDialog == dialog) notificationDialog = null;
            });
            notificationDialog.show();
            // Marked after showing, so a later 'g' for the same token does nothing.
            if (!explained) preferences.edit().putBoolean(explainedKey, true).apply();
        }
        /**
         * Called after a permission result and on resume, to resume a watch that stopped for
         * notifications.
         */
        void retryNotificationWatch() {
            if (watchPendingPermission && visible && !closed && !waitingForPermission) {
                watching = true;
                enableWatch();
            }
        }
        /**
         * A watch needs both permission and enabled notifications; without them it is parked in
         * watchPendingPermission.
         */
        void enableWatch() {
            if (closed || !watching) return;
            watchPendingPermission = needsPermission()
                    || !PilotRouteService.notificationsEnabled(PilotRouteActivity.this);
            if (watchPendingPermission) {
                watching = false;
                serviceState();
                return;
            }
            try {
                // Ready service reports watch-ready. Otherwise the service is requested once, and
                // only while visible, with serviceStarted finishing the watch later. A hidden,
                // never-requested link reports unavailable.
                if (PilotRouteService.ready(this)) status("watch-ready", 0, 0);
                else if (!serviceRequested && visible) {
                    serviceRequested = true;
                    PilotRouteService.request(PilotRouteActivity.this, this);
                }
                else if (!serviceRequested) status("unavailable", 0, 0);
            } catch (RuntimeException e) {
                status("unavailable", 0, 0);
                serviceState();
            }
        }
        /**
         * Validates the route before arming: key needs 4 entries and directions 1 to 8192, with
         * one more groundSpeeds entry than directions, so 3 directions need 4 speeds.
         */
        void arm(JSONObject config) throws JSONException {
            if (!watching || core.engaged() || !PilotRouteService.ready(this)) {
                status("unavailable", 0, 0); return;
            }
            JSONArray key = config.getJSONArray("key"), turns = config.getJSONArray("directions"),
                    ground = config.getJSONArray("groundSpeeds");
            if (key.length() != 4 || turns.length() < 1 || turns.length() > 8192
                    || ground.length() != turns.length() + 1) throw new IllegalArgumentException();
            int[] route = new int[turns.length()], speed = new int[ground.length()], raw = new int[4];
            for (int i = 0; i < speed.length; i++) speed[i] = ground.getInt(i);
            // Key entries are read as long and truncated to int.
            for (int i = 0; i < 4; i++) raw[i] = (int) key.getLong(i);
            for (int i = 0; i < route.length; i++) route[i] = turns.getInt(i);
            try {
                try {
                    core.armSaved(SystemClock.elapsedRealtime(), config.getLong("player"),
                            config.getInt("x"), config.getInt("y"), config.getInt("z"), route, speed,
                            config.getInt("speed"), raw, config.getBoolean("sequenced"),
                            config.getInt("sequence"), config.getInt("cycleStart"));
                    // Missing map sizes become 0 through optInt.
                    core.mapRange(config.optInt("mapWidth"), config.optInt("mapHeight"));
                    if (!visible) core.background(SystemClock.elapsedRealtime());
                    serviceState();
                } catch (RuntimeException e) {
                    // Arming failures stop an engaged core, or else report unavailable.
                    if (core.engaged()) core.stop("unavailable", SystemClock.elapsedRealtime(), false);
                    else status("unavailable", 0, 0);
                    serviceState();
                }
            } finally {
                // The key copy is zeroed on every path once armSaved returns or throws.
                Arrays.fill(raw, 0);
            }
        }
        /**
         * Called from onStop and serviceStarted. Full automation locks the display so the page
         * keeps running hidden; the lock callback fails the link if it fires while still hidden.
         */
        void enterBackground() {
            if (closed) return;
            if (fullAutomation && watching && !pausePending && lockedDisplay == null) {
                lockedDisplay = LockedGameDisplay.attach(game, () -> {
                    if (closed || visible || lockedDisplay == null) return;
                    fail("interrupted");
                });
                if (lockedDisplay == null) {
                    status("unavailable", 0, 0);
                    serviceState();
                    return;
                }
                sendPort("v-");
            } else if (!fullAutomation) core.background(SystemClock.elapsedRealtime());
            serviceState();
        }
        /**
         * Tells the service whether to hold a wake state: only while hidden and with a recovery,
         * watch, idle session, pause handshake or core session to keep.
         */
        boolean needsWake() {
            return !visible && (recoveryOwner == this
                    || (!closed && (watching || idleSession || pausePending || core.keeping())));
        }
        boolean recovering() { return recoveryOwner == this; }
        /**
         * Service callback once it is running; a hidden link proceeds straight to background
         * setup.
         */
        void serviceStarted() {
            if (closed) return;
            if (watching) status("watch-ready", 0, 0);
            if (!visible) enterBackground();
            else serviceState();
        }
        /**
         * Losing the service ends any recovery. A hidden locked full-automation session cannot
         * continue and fails; otherwise the core is paused or stopped and unavailable reported.
         */
        void serviceFailed() {
            if (recovering()) finishRecovery(true);
            if (closed) return;
            if (fullAutomation && lockedDisplay != null && !visible) {
                fail("interrupted");
                return;
            }
            if (core.holdingSession()) core.pause(SystemClock.elapsedRealtime());
            if (core.engaged()) core.stop("unavailable", SystemClock.elapsedRealtime(), false);
            else status("unavailable", 0, 0);
            serviceState();
        }
        /**
         * During recovery there is no open port, so the pause is signalled to the page by a DOM
         * event with the same 'v!' code. Otherwise a pause is asked for only on disconnect or live
         * navigation, and the page has 3 seconds to answer 'k'.
         */
        void pauseLive(boolean disconnect) {
            if (recovering()) {
                if (currentPilotPage(game)) {
                    game.evaluateJavascript("window.dispatchEvent(new CustomEvent('bribetix-ts-live-automation',"
                            + "{detail:'v!'}))", null);
                }
                finishRecovery(true);
                return;
            }
            if (closed || !fullAutomation) return;
            if (idleSession) {
                idleSession = false;
                restoreGameDisplay();
                serviceState();
                return;
            }
            if (watching && !pausePending && (disconnect || liveNavigation)) {
                pausePending = true;
                sendPort(disconnect ? "v!" : "vr");
                ui.postDelayed(pauseTimeout, 3_000);
            }
        }
        /**
         * Full automation pauses through the page handshake; otherwise the core is paused
         * directly, or a bare watch reports paused.
         */
        void pause() {
            if (fullAutomation) { pauseLive(false); return; }
            if (closed) return;
            if (core.engaged() || core.holdingSession()) core.pause(SystemClock.elapsedRealtime());
            else if (watching) status("paused", 0, 0);
            serviceState();
        }
        /**
         * Syncs state after every change: flushes history, updates the wake state and releases the
         * service once nothing needs it. The pulse is then rescheduled.
         */
        void serviceState() {
            finishHistoryIfCaughtUp();
            PilotRouteService.syncWake(this);
            if (serviceRequested && !recovering() && !watching && !idleSession
                    && !pausePending && !core.keeping()) {
                serviceRequested = false;
                PilotRouteService.release(PilotRouteActivity.this, this);
            }
            schedulePulse();
        }
        /**
         * Saves at most one outcome per link, and only when a terminal status is held or the core
         * is still running. For example, "sinterrupted,12,3400" is stored with reason interrupted,
         * steps 12 and elapsed 3400.
         */
        private void saveUndeliveredOutcome(String fallback) {
            if (outcomeSaved || (pendingTerminal == null && !core.running())) return;
            String message = pendingTerminal != null ? pendingTerminal : 's' + fallback + ','
                    + core.confirmed() + ',' + core.elapsed(SystemClock.elapsedRealtime());
            long at = pendingTerminal != null ? terminalAt : System.currentTimeMillis();
            String[] stats = message.substring(1).split(",");
            try {
                JSONObject recovered = new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("at", at)
                        .put("reason", stats[0]).put("steps", Integer.parseInt(stats[1]))
                        .put("elapsed", Long.parseLong(stats[2]));
                // Stored under "undelivered", which interceptPilot returns to the next page.
                getSharedPreferences("ts-route", MODE_PRIVATE).edit()
                        .putString("undelivered", recovered.toString()).apply();
                outcomeSaved = true;
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        /**
         * A temporary close of a hidden, locked full-automation session opens a 20-second
         * recovery. The display and service stay held for a new page to take over, while this link
         * still closes.
         */
        void end(int code) {
            boolean temporary = code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.GOING_AWAY
                    || code == CloseFrame.UNEXPECTED_CONDITION || code == CloseFrame.SERVICE_RESTART
                    || code == CloseFrame.TRY_AGAIN_LATER;
            if (!closed && !clientClosing && temporary && !visible && lockedDisplay != null && watching
                    && fullAutomation && reconnectAllowed && !pausePending && recoveryOwner == null
                    && PilotRouteService.ready(this)) {
                recoveryOwner = this;
                ui.postDelayed(recoveryTimeout, 20_000);
                PilotRouteService.refresh(this);
            }
            end(code, "socket-closed");
        }
        /**
         * The outcome is saved before 'closed:' is sent, so the page's own close handling can
         * already fetch it.
         */
        private void end(int code, String fallback) {
            if (closed) return;
            saveUndeliveredOutcome(fallback);
            sendPort("closed:" + code);
            dispose();
        }
        void fail() { fail("transport-error"); }
        /**
         * Closes with 1011 and the reason; if that throws, the link is still disposed.
         */
        private void fail(String reason) {
            if (closed) return;
            try { end(CloseFrame.UNEXPECTED_CONDITION, reason); }
            catch (RuntimeException e) { dispose(); }
        }
        /**
         * Idempotent through closed, though the dialog is dismissed on every call. The outcome is
         * saved before core.dispose, and serviceState runs after the flags are cleared so the
         * service can be released and the pulse stays unscheduled.
         */
        void dispose() {
            dismissNotificationDialog();
            if (closed) return;
            saveUndeliveredOutcome("interrupted");
            closed = true;
            watching = false;
            idleSession = false;
            pausePending = false;
            ui.removeCallbacks(deliveryCheck);
            ui.removeCallbacks(pauseTimeout);
            // A recovering link leaves the display locked for the page that replaces it.
            if (link == this && !recovering()) restoreGameDisplay();
            ui.removeCallbacks(pulse);
            core.dispose();
            serviceState();
            queue.clear();
            queueChars = 0;
            if (socket != null) socket.close();
            port.close();
        }
    }

    /**
     * The current page link; bind refuses a new one while it is open.
     */
    private Link link;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The game display locked while hidden; null when the normal display is in place.
     */
    private LockedGameDisplay lockedDisplay;
    /**
     * Closed link whose locked display and service are held during the recovery window.
     */
    private Link recoveryOwner;
    private final Runnable recoveryTimeout = () -> finishRecovery(true);
    private boolean visible;

    /**
     * Ends recovery; leave restores the display, while false keeps it locked for the new page.
     */
    private void finishRecovery(boolean leave) {
        Link owner = recoveryOwner;
        recoveryOwner = null;
        ui.removeCallbacks(recoveryTimeout);
        if (owner == null) return;
        if (leave) restoreGameDisplay();
        owner.serviceState();
    }

    /**
     * Serves two subresource GET paths, each requiring a header from the page. Main-frame requests
     * and other paths fall through with null.
     */
    @Override protected WebResourceResponse interceptPilot(WebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        if ("/android/route-outcome".equals(url.getPath()) && "GET".equals(request.getMethod())
                && !request.isForMainFrame()) {
            boolean requestedFromPilot = false;
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                if ("X-BribeTix-Outcome".equalsIgnoreCase(header.getKey())
                        && "1".equals(header.getValue())) requestedFromPilot = true;
            if (requestedFromPilot) {
                String outcome = getSharedPreferences("ts-route", MODE_PRIVATE)
                        .getString("undelivered", "null");
                return new WebResourceResponse("application/json", "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(
                        outcome.getBytes(StandardCharsets.UTF_8)));
            }
        }
        if ("/android/route-port".equals(url.getPath()) && "GET".equals(request.getMethod())
                && !request.isForMainFrame()) {
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                if ("X-BribeTix-Route".equalsIgnoreCase(header.getKey()) && header.getValue().matches("[a-f0-9-]{36}")) {
                    String requestId = header.getValue();
                    ui.post(() -> bind(webView, requestId));
                    break;
                }
            // The response is always 204, whether or not a valid id was present.
            return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                    Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }

    /**
     * Creates a channel, keeps one end and posts the other to the page with the id as data,
     * targeted at the official origin. A second page while one is open is refused with
     * 'closed:1008'.
     */
    private void bind(WebView webView, String id) {
        if (!currentPilotPage(webView)) return;
        WebMessagePort[] ports = webView.createWebMessageChannel();
        boolean occupied = link != null && !link.closed;
        Link next = new Link(ports[0], webView);
        if (!occupied) {
            Link previous = link;
            link = next;
            // A page reloaded in the same WebView during recovery inherits the service and becomes
            // the recovery owner in full automation.
            if (previous != null && recoveryOwner == previous && previous.game == webView
                    && PilotRouteService.transfer(previous, next)) {
                previous.serviceRequested = false;
                next.serviceRequested = true;
                next.fullAutomation = true;
                recoveryOwner = next;
            }
        }
        webView.postWebMessage(new WebMessage(id, new WebMessagePort[]{ports[1]}), Uri.parse("https://game.example"));
        if (occupied) {
            // Another link is still open; tell the new page it was refused.
            next.sendPort("closed:1008");
            next.dispose();
        } else next.port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages for a replaced or closed link are dropped.
                if (link != next || next.closed) return;
                try { next.fromPage(message.getData()); }
                catch (Exception e) { next.fail(); }
            }
        });
    }

    /**
     * A new document ends any recovery and disposes the link.
     */
    @Override protected void pilotDocumentReset() {
        finishRecovery(true);
        if (link != null) { link.dispose(); link = null; }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Any result for this request code syncs news, granted or not.
        if (code == NOTIFY_PERMISSION) NewsService.sync(this);
        if (code == NOTIFY_PERMISSION && link != null && link.waitingForPermission) {
            link.waitingForPermission = false;
            link.retryNotificationWatch();
        }
    }

    /**
     * Returning from notification settings clears the settings wait and retries a parked watch.
     */
    @Override protected void onResume() {
        super.onResume();
        NewsService.sync(this);
        if (link != null) {
            link.waitingForSettings = false;
            link.retryNotificationWatch();
        }
    }

    /**
     * checkBeforeReturn runs before the display is restored because it needs lockedDisplay to spot
     * a stalled hidden page.
     */
    @Override protected void onStart() {
        super.onStart();
        visible = true;
        finishRecovery(false);
        if (link != null) link.checkBeforeReturn();
        restoreGameDisplay();
        if (link != null) {
            link.idleSession = false;
            link.core.foreground(SystemClock.elapsedRealtime());
            link.serviceState();
        }
    }

    @Override protected void onStop() {
        visible = false;
        // Background setup runs only while the service is ready; otherwise serviceStarted does it
        // later.
        if (link != null && PilotRouteService.ready(link)) link.enterBackground();
        super.onStop();
    }

    /**
     * The field is cleared before restore so a nested call does nothing; 'v+' tells the page the
     * normal display is back.
     */
    private void restoreGameDisplay() {
        if (lockedDisplay == null) return;
        LockedGameDisplay display = lockedDisplay;
        lockedDisplay = null;
        display.restore();
        if (link != null) link.sendPort("v+");
    }

    /**
     * Tears down the link before the activity goes.
     */
    @Override protected void onDestroy() {
        pilotDocumentReset();
        super.onDestroy();
    }
}
