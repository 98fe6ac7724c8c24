/*
 * Drives an automated walk along a fixed list of directions over a relayed connection. A caller
 * arms it with a start tile, direction codes, ground values, speed and a four-word key;
 * background() starts it, and tick() then sends one encrypted walk packet at a time and waits for
 * the reply before the next. incoming() rebuilds length-prefixed server frames, and inspect()
 * decrypts them to confirm each step, or ends the run on a refusal, a world change or a timeout.
 * webFrame() relays the foreground client's own frames, restamping sequence numbers and stopping
 * the walk on anything but a keepalive. nextWakeAt() tells the caller when tick() must run next;
 * the state is shared by all calls without synchronization.
 */
package com.bribetix.mobile.ts;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;

final class PilotRouteCore {
    /**
     * Receives every outgoing packet, with its 2-byte length prefix, and each state change with
     * the confirmed step count and the run time in milliseconds.
     */
    interface Peer {
        void send(byte[] data);

        void status(String state, int steps, long elapsedMs);
    }

    /**
     * How long an armed walk may wait for background() before it ends as "not-started".
     */
    static final long ARM_LIMIT = 60_000L;
    /**
     * After a stop that keeps the key, heartbeats go on for this long before the key is wiped,
     * unless holdSession keeps it longer.
     */
    static final long GRACE = 90_000L;
    static final long HEARTBEAT = 4_000L;
    /**
     * Reply deadline for a patrol step; saved routes (cycleStart not -2) get SAVED_ACK_LIMIT
     * instead.
     */
    static final long ACK_LIMIT = 4_500L;
    private static final long SAVED_ACK_LIMIT = 15_000L;
    /**
     * Total run time of a patrol (cycleStart == -2); saved routes have no such limit.
     */
    static final long LIMIT = 300_000L;

    private static final long PROBE_DELAY = 3_500L;
    private static final long PROBE_INTERVAL = 7_500L;
    private static final long STATUS_WINDOW = 400L;
    /**
     * Back-off for each retryable refusal on a saved route, in order; a sixth refusal in a row
     * stops the walk.
     */
    private static final long[] RETRY_DELAYS =
        {1_000L, 2_000L, 4_000L, 8_000L, 15_000L};

    private final Peer peer;

    /**
     * Big enough for the largest frame: a 2-byte length of up to 65535 plus the 2 length bytes.
     */
    private final byte[] frame = new byte[65537];
    /**
     * Bytes wanted for the current frame: 2 while reading the length header, then the whole frame
     * size; used counts how many have arrived.
     */
    private int need = 2;
    private int used;

    private boolean armed;
    private boolean running;
    private boolean waiting;
    private boolean probedStep;
    private boolean opaqueFrame;
    private boolean sawFrame;
    private boolean diagonal;
    private long armedAt;
    private long started = -1;
    private long next;
    private long ackBy;
    private long lastPong;
    private long nextProbeAt;
    private long probeExpires;
    private long ended = -1;
    private long playerId;
    private long stepSentAt;
    private long retryableStatusAt = -1;
    private int x;
    private int y;
    private int expectedX;
    private int expectedY;
    private int z;
    private int[] dx;
    private int[] dy;
    private int stepGround;
    private int[] ground;
    private int speed;
    private int cursor;
    private int sign;
    private int steps;
    private int attempts;
    /**
     * -2 means a patrol that walks the list forward and back; -1 a saved route walked once; 0 or
     * more the index a saved route loops back to.
     */
    private int cycleStart = -2;
    private int probeWidth;
    private int probeHeight;
    private int mapWidth;
    private int mapHeight;
    private boolean sequenceOwner;
    private boolean sequenced;
    private int wireSequence;
    private String finishing;
    private int[] key;
    private boolean holdSession;

    PilotRouteCore(Peer peer) {
        this.peer = peer;
    }

    /**
     * Only sizes from a fixed set are kept, and only while armed; armPath resets them to zero, so
     * the size must be reported between arm and background, or probes never run.
     */
    void mapRange(int width, int height) {
        if (!armed) return;
        if ((width == 17 && (height == 13 || height == 15 || height == 17)) ||
            ((width == 19 || width == 21) && height == 13)) {
            mapWidth = width;
            mapHeight = height;
        }
    }

    /**
     * A probe is due only while a step is pending, some reply could not be read, no probe has gone
     * out for this step, no end is pending and the map size is known. It waits 3.5 s after the
     * step was sent and at least 7.5 s after the previous probe.
     */
    private long probeDue() {
        if (!waiting || !opaqueFrame || probedStep || finishing != null ||
            mapWidth == 0) return Long.MAX_VALUE;
        long due = stepSentAt + PROBE_DELAY;
        return Math.max(due, nextProbeAt);
    }

    boolean engaged() {
        return armed || running;
    }

    boolean keeping() {
        return key != null;
    }

    boolean holdingSession() {
        return holdSession && key != null;
    }

    boolean running() {
        return running;
    }

    int confirmed() {
        return steps;
    }

    long elapsed(long now) {
        return started < 0 ? 0 : Math.max(0, now - started);
    }

    void arm(long now, long playerId, int x, int y, int z, int[] directions,
             int[] ground, int speed, int[] key, boolean sequenced,
             int wireSequence) {
        armPath(now, playerId, x, y, z, directions, ground, speed, key, sequenced,
            wireSequence, -2);
    }

    /**
     * returnAt -1 walks the route once; 0 or more makes it loop back to that index, and the route
     * must end on the tile where that index starts.
     */
    void armSaved(long now, long playerId, int x, int y, int z, int[] directions,
                  int[] ground, int speed, int[] key, boolean sequenced,
                  int wireSequence, int returnAt) {
        if (returnAt < -1 || returnAt >= directions.length) {
            throw new IllegalArgumentException();
        }
        armPath(now, playerId, x, y, z, directions, ground, speed, key, sequenced,
            wireSequence, returnAt);
    }

    private void armPath(long now, long playerId, int startX, int startY, int level,
                         int[] steps, int[] groundAfter, int baseSpeed,
                         int[] sessionKey, boolean useSequence,
                         int sequence, int returnAt) {
        if (engaged()) {
            throw new IllegalArgumentException();
        }
        // A patrol is limited to 8 steps, a saved route to 8192; groundAfter needs one value per
        // tile visited, start included.
        if (playerId <= 0 || playerId > 0xFFFFFFFFL || startX < 1 || startX > 65534 ||
            startY < 1 || startY > 65534 || level < 0 || level > 15 ||
            steps.length < 1 || steps.length > (returnAt == -2 ? 8 : 8192) ||
            groundAfter.length != steps.length + 1 || baseSpeed < 0 ||
            baseSpeed > 65535 || sessionKey.length != 4 || sequence < 0 ||
            sequence >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
        for (int value : groundAfter) {
            if (value < 1 || value > 65535) throw new IllegalArgumentException();
        }
        int[] nextDx = new int[steps.length];
        int[] nextDy = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] < 1 || steps[i] > 8) {
                throw new IllegalArgumentException();
            }
            // Direction codes 1 to 8 map to (dx, dy) pairs in order: 1 is (1,0), 3 is (0,-1), 5 is
            // (-1,0), 7 is (0,1), and the even codes are the diagonals between them.
            nextDx[i] = new int[]{1, 1, 0, -1, -1, -1, 0, 1}[steps[i] - 1];
            nextDy[i] = new int[]{0, -1, -1, -1, 0, 1, 1, 1}[steps[i] - 1];
        }
        int cycleX = startX;
        int cycleY = startY;
        int xSim = startX;
        int ySim = startY;
        // Walks the route on paper so that no tile leaves 1..65534. For example, start (10,10),
        // directions [1,1,5] and returnAt 1 record (11,10) as the loop tile, end at (11,10) and
        // pass.
        for (int i = 0; i < steps.length; i++) {
            if (i == returnAt) {
                cycleX = xSim;
                cycleY = ySim;
            }
            xSim += nextDx[i];
            ySim += nextDy[i];
            if (xSim < 1 || xSim > 65534 || ySim < 1 || ySim > 65534) {
                throw new IllegalArgumentException();
            }
        }
        if (returnAt >= 0 && (xSim != cycleX || ySim != cycleY)) {
            throw new IllegalArgumentException();
        }
        cycleStart = returnAt;
        finishing = null;
        if (sequenceOwner && this.sequenced != useSequence) {
            throw new IllegalStateException();
        }
        // Sequence mode and counter are taken only on the first arm; later arms keep counting from
        // where the counter stands, and must ask for the same mode.
        if (!sequenceOwner) {
            sequenceOwner = true;
            this.sequenced = useSequence;
            wireSequence = sequence;
        }
        clearKey();
        key = sessionKey.clone();
        this.playerId = playerId;
        this.x = startX;
        this.y = startY;
        z = level;
        dx = nextDx;
        dy = nextDy;
        ground = groundAfter.clone();
        speed = baseSpeed;
        attempts = 0;
        retryableStatusAt = -1;
        probeWidth = 0;
        mapWidth = 0;
        mapHeight = 0;
        nextProbeAt = 0;
        probedStep = false;
        cursor = 0;
        this.steps = 0;
        sign = 1;
        armed = true;
        waiting = false;
        armedAt = now;
        ended = -1;
        started = -1;
        peer.status("armed", 0, 0);
    }

    /**
     * Starts a run only if it was armed within ARM_LIMIT; the first step is due 350 ms later, and
     * the heartbeat clock starts now.
     */
    void background(long now) {
        if (!armed) return;
        if (now - armedAt >= ARM_LIMIT) {
            stop("not-started", now, false);
            return;
        }
        armed = false;
        running = true;
        started = now;
        next = now + 350;
        lastPong = now;
        peer.status("running", 0, 0);
    }

    /**
     * Saved routes may defer the end until the pending step is answered; a running patrol stops at
     * once with keepKey false, which wipes the key. An armed patrol stays armed.
     */
    void foreground(long now) {
        if (cycleStart != -2 && engaged()) {
            requestEnd("returned", now);
        } else if (running) {
            stop("returned", now, false);
        } else if (!armed) {
            clearKey();
        }
    }

    void pause(long now) {
        if (engaged()) requestEnd("paused", now);
        else if (holdingSession()) clearKey();
    }

    /**
     * For a saved route with a step in flight, the reason is only recorded and the reply deadline
     * pulled in to ACK_LIMIT after the send, but never before now. A recorded "paused" is never
     * overwritten. acceptMove or onWalkRefused then stops with that reason.
     */
    private void requestEnd(String reason, long now) {
        if (cycleStart != -2 && running && waiting) {
            if (!"paused".equals(finishing)) finishing = reason;
            ackBy = Math.min(ackBy, Math.max(now, stepSentAt + ACK_LIMIT));
            return;
        }
        stop(reason, now, running && !"returned".equals(reason));
    }

    /**
     * keepKey decides whether the key survives the stop; a run that never started always wipes
     * it.
     */
    void stop(String reason, long now, boolean keepKey) {
        boolean wasEngaged = engaged();
        // Only a saved route that failed on its own, with no end requested, holds the session;
        // nextWakeAt then sets no grace deadline, so heartbeats continue until pause, foreground
        // or dispose wipes the key.
        holdSession = keepKey && cycleStart != -2 && running &&
            finishing == null && ("walk-refused".equals(reason) ||
            "no-response".equals(reason) ||
            "unread-response".equals(reason) ||
            "unconfirmed".equals(reason));
        waiting = false;
        running = false;
        armed = false;
        finishing = null;
        ended = now;
        if (!keepKey || started < 0) clearKey();
        if (wasEngaged) {
            peer.status(reason, steps, started < 0 ? 0 : Math.max(0, now - started));
        }
    }

    void dispose() {
        waiting = false;
        running = false;
        armed = false;
        clearKey();
    }

    private void clearKey() {
        if (key != null) Arrays.fill(key, 0);
        key = null;
        holdSession = false;
    }

    /**
     * Example: if the speed formula gives 500, ground 150 gives 150 * 1000 / 500 = 300 ms, or 900
     * ms for a diagonal. A very low result is clamped to 1 and the interval capped at 15 s.
     */
    static int stepInterval(int speed, int ground, boolean diagonal) {
        if (speed <= 0) return diagonal ? 420 : 320;
        double actualSpeed =
            Math.max(1.0, Math.floor(Math.log(speed + 261.29) * 857.36 - 4795.01 + 0.5));
        double exactMilliseconds = ground * 1000.0 / actualSpeed;
        // Rounded up to the next 50 ms tick, at least one tick.
        int milliseconds = (int) Math.max(50, Math.ceil(exactMilliseconds / 50.0) * 50.0);
        if (diagonal) milliseconds *= 3;
        return Math.min(15_000, milliseconds);
    }

    /**
     * Earliest time tick() has work: the arm deadline, the patrol limit or the grace end, the
     * heartbeat, and then the reply deadline and probe, the probe expiry, or the next step.
     */
    long nextWakeAt() {
        if (armed) return armedAt + ARM_LIMIT;
        if (key == null) return Long.MAX_VALUE;
        long nextWake = running ?
            (cycleStart == -2 ? started + LIMIT : Long.MAX_VALUE) :
            (holdSession ? Long.MAX_VALUE : ended + GRACE);
        nextWake = Math.min(nextWake, lastPong + HEARTBEAT);
        if (!running) return nextWake;
        if (waiting) return Math.min(nextWake, Math.min(ackBy, probeDue()));
        if (probeWidth != 0) return Math.min(nextWake, probeExpires);
        return Math.min(nextWake, next);
    }

    /**
     * The limit checks run first, so a run that just ended sends no step; heartbeats still go out
     * while the key is kept after a stop.
     */
    void tick(long now) {
        if (armed && now - armedAt >= ARM_LIMIT) stop("not-started", now, false);
        if (running && cycleStart == -2 && now - started >= LIMIT) {
            stop("completed", now, true);
        }
        if (!armed && !running && !holdSession && key != null && now - ended >= GRACE) {
            clearKey();
        }
        if (key == null || armed) return;
        if (now - lastPong >= HEARTBEAT) {
            lastPong = now;
            sendOpcode(30);
        }
        if (!running) return;

        if (waiting) {
            if (expireStep(now)) return;
            // The probe asks for a view of 17 by 13, or 17 by 15 when 17 by 13 is the size already
            // known, so its reply can be told apart by size.
            if (now >= probeDue()) {
                probedStep = true;
                probeWidth = 17;
                probeHeight = mapWidth == 17 && mapHeight == 13 ? 15 : 13;
                nextProbeAt = now + PROBE_INTERVAL;
                probeExpires = ackBy;
                sendSmallPacket(66, 17, probeHeight, 3);
            }
            return;
        }

        // Until an unanswered probe expires at the old reply deadline, no new step is sent.
        if (probeWidth != 0) {
            if (now < probeExpires) return;
            probeWidth = 0;
        }
        if (now < next) return;
        int stepX = dx[cursor] * sign;
        int stepY = dy[cursor] * sign;
        expectedX = x + stepX;
        expectedY = y + stepY;
        stepSentAt = now;
        // ground[i] belongs to the tile at route position i, so a forward step uses the tile it
        // enters (cursor+1) and a backward step the tile at cursor.
        stepGround = ground[sign > 0 ? cursor + 1 : cursor];
        diagonal = stepX != 0 && stepY != 0;
        waiting = true;
        probedStep = false;
        opaqueFrame = false;
        sawFrame = false;
        retryableStatusAt = -1;
        ackBy = now + (cycleStart == -2 ? ACK_LIMIT : SAVED_ACK_LIMIT);
        // Straight moves pick by axis; diagonals pick by the sign of stepX, then of stepY.
        sendOpcode(stepX == 0 ? (stepY < 0 ? 101 : 103) :
            stepY == 0 ? (stepX > 0 ? 102 : 104) :
            stepX > 0 ? (stepY < 0 ? 106 : 107) :
            (stepY > 0 ? 108 : 109));
    }

    private void sendOpcode(int opcode) {
        sendSmallPacket(opcode, 0, 0, 1);
    }

    /**
     * Byte 6 sits where inspect reads the inner length, so flags is 1 for a bare opcode and 3 for
     * an opcode with two bytes. The checksum or sequence is written after encryption, and the
     * checksum covers the encrypted block.
     */
    private void sendSmallPacket(int opcode, int first, int second, int flags) {
        byte[] packet = new byte[14];
        put16(packet, 0, 12);
        packet[6] = (byte) flags;
        packet[8] = (byte) opcode;
        packet[9] = (byte) first;
        packet[10] = (byte) second;
        crypt(packet, 6, key, true);
        if (sequenced) put32(packet, 2, nextSequence());
        else {
            Adler32 adler = new Adler32();
            adler.update(packet, 6, 8);
            put32(packet, 2, (int) adler.getValue());
        }
        peer.send(packet);
    }

    private int nextSequence() {
        // Wraps from MAX_VALUE - 1 to 1, so 0 and MAX_VALUE are never sent; own packets and
        // relayed frames share this counter.
        wireSequence = wireSequence < Integer.MAX_VALUE - 1 ? wireSequence + 1 : 1;
        return wireSequence;
    }

    void webFrame(byte[] data, long now) {
        // A frame's 2-byte length must equal the remaining bytes.
        if (data.length < 6 || u16(data, 0) != data.length - 2) {
            throw new IllegalArgumentException();
        }
        if (engaged()) {
            boolean keepalive = false;
            // Only a 14-byte frame whose decrypted inner length is 1 and whose opcode is 29 or 30
            // counts as a keepalive; any other client traffic ends the walk and wipes the key.
            if (data.length == 14) {
                byte[] body = Arrays.copyOfRange(data, 6, 14);
                crypt(body, 0, key, false);
                keepalive = u16(body, 0) == 1 &&
                    (body[2] == 29 || body[2] == 30);
            }
            if (!keepalive) stop("control", now, false);
        }
        if (sequenceOwner && sequenced) {
            // Overwrites bytes 2 to 5 of the caller's array in place.
            put32(data, 2, nextSequence());
        }
        peer.send(data);
    }

    void incoming(byte[] data, long now) {
        int offset = 0;
        // Chunks may split or join frames anywhere; the loop first fills the 2-byte header, then
        // the body, and hands each whole frame to inspect.
        while (offset < data.length) {
            int length = Math.min(need - used, data.length - offset);
            System.arraycopy(data, offset, frame, used, length);
            offset += length;
            used += length;
            if (used != need) continue;
            if (need == 2) {
                need = u16(frame, 0) + 2;
                if (need < 6) throw new IllegalArgumentException();
            } else {
                // Frames that arrive while idle or keyless are read but dropped.
                if (engaged() && key != null) inspect(now);
                need = 2;
                used = 0;
            }
        }
    }

    // Offset just past the body of a server field, or -1 if unknown or truncated.
    private static int nextField(byte[] p, int command, int o, int end) {
        int len = 4;
        switch (command) {
            // Commands not listed here return -1, which marks the frame unreadable.
            case 29: case 30: len = 0; break;
            case 64: len = 4; break;
            case 66: case 162: len = 2; break;
            case 130: len = 2; break;
            case 131: len = 7; break;
            case 140: len = 5; break;
            case 141: len = 6; break;
            case 143: len = 8; break;
            case 144: case 145: case 146: len = 5; break;
            case 50:
                return afterString(p, o + 1, end);
            case 133: len = 11; break;
            case 167: len = 4; break;
            case 180:
                // Command 180 has a kind byte, then fixed bytes set by the kind, then a string.
                if (o >= end) return -1;
                int kind = p[o] & 255;
                o++;
                int size;
                switch (kind) {
                    case 4: case 17: case 18: case 19: case 21: case 22:
                    case 30: case 31: size = 0; break;
                    case 23: case 24: case 27: size = 15; break;
                    case 25: case 26: case 28: case 29: size = 10; break;
                    case 33: case 34: case 35: size = 2; break;
                    case 36: case 37: size = 0; break;
                    default: return -1;
                }
                return afterString(p, o + size, end);
            default: return -1;
        }
        return o + len <= end ? o + len : -1;
    }

    /**
     * Strings carry a 2-byte little-endian length before their bytes.
     */
    private static int afterString(byte[] p, int o, int end) {
        if (o + 2 > end) return -1;
        int length = u16(p, o);
        int next = o + 2 + length;
        return next <= end ? next : -1;
    }

    private boolean expireStep(long now) {
        if (!running || !waiting || now < ackBy) return false;
        // "paused" wins over any failure; otherwise the reason tells whether no frame came, a
        // frame could not be read, or readable frames never confirmed the step.
        stop(!"paused".equals(finishing) ?
                (!sawFrame ? "no-response" :
                    (opaqueFrame ? "unread-response" : "unconfirmed")) :
                "paused", now, true);
        return true;
    }

    /**
     * Saved routes only: a command 180 of kind 21 with a short ASCII text equal to one of two
     * fixed messages.
     */
    private boolean retryableStatus(byte[] p, int o, int end) {
        if (!waiting || cycleStart == -2 || o + 3 > end ||
            (p[o] & 255) != 21) return false;
        int size = u16(p, o + 1);
        if (size > 32 || o + 3 + size > end) return false;
        String message = new String(p, o + 3, size, StandardCharsets.US_ASCII);
        return "Sorry, not possible.".equals(message) ||
            "There is not enough room.".equals(message);
    }

    /**
     * A pending end takes effect on any refusal; otherwise a retryable refusal schedules the same
     * step again after the next back-off delay, and anything else stops.
     */
    private void onWalkRefused(long now, boolean retryable) {
        if (finishing != null) {
            stop(finishing, now, !"returned".equals(finishing));
        } else if (running && waiting && cycleStart != -2 && retryable &&
            attempts < RETRY_DELAYS.length) {
            waiting = false;
            next = now + RETRY_DELAYS[attempts++];
        } else {
            stop("walk-refused", now, true);
        }
    }

    private void inspect(long now) {
        if (expireStep(now)) return;
        if (waiting) sawFrame = true;
        // Readable frames are a 6-byte header plus whole 8-byte encrypted blocks; anything else
        // clears the retry marker and, during a step, counts as unreadable.
        if (need < 14 || (need - 6) % 8 != 0) {
            retryableStatusAt = -1;
            if (waiting) opaqueFrame = true;
            return;
        }
        byte[] payload = Arrays.copyOfRange(frame, 6, need);
        // Each 8-byte block is decrypted on its own with the same key.
        for (int o = 0; o < payload.length; o += 8) crypt(payload, o, key, false);
        int length = u16(payload, 0);
        if (length + 2 > payload.length) {
            retryableStatusAt = -1;
            if (waiting) opaqueFrame = true;
            return;
        }
        int o = 2;
        int end = 2 + length;
        while (o < end) {
            int command = payload[o++] & 255;
            // A refusal is retryable only if the command just before it, perhaps in an earlier
            // frame, was a matching status no more than 400 ms ago; every command clears the
            // marker.
            boolean rapidStatus = retryableStatusAt >= 0 && now >= retryableStatusAt &&
                now - retryableStatusAt <= STATUS_WINDOW;
            retryableStatusAt = -1;
            if (command == 181) {
                boolean hasDirection = o < end &&
                    (payload[o] & 255) <= 7;
                onWalkRefused(now, rapidStatus && hasDirection);
                // Without a direction byte the rest cannot be parsed, so the frame ends here.
                if (!running || !hasDirection) return;
                o += 1;
                continue;
            }
            if (command == 180 && retryableStatus(payload, o, end)) {
                retryableStatusAt = now;
            }
            // A probe reply may carry the position update for the pending step.
            if (command == 66 && o + 2 <= end && probeWidth != 0) {
                // The reply size confirms the probe; only then is the map size updated and a
                // position read.
                int viewWidth = payload[o] & 255;
                int viewHeight = payload[o + 1] & 255;
                boolean matches =
                    viewWidth == probeWidth && viewHeight == probeHeight;
                probeWidth = 0;
                if (matches) {
                    mapWidth = viewWidth;
                    mapHeight = viewHeight;
                }
                if (matches && o + 10 <= end &&
                    (payload[o + 2] & 255) == 100) {
                    int candidateX = u16(payload, o + 3);
                    int candidateY = u16(payload, o + 5);
                    int candidateZ = payload[o + 7] & 255;
                    // The same tile means the step has not happened yet, so the walk keeps
                    // waiting.
                    if (candidateX == x && candidateY == y &&
                        candidateZ == z) return;
                    acceptMove(candidateX, candidateY, candidateZ, now);
                    return;
                }
                o += 2;
                continue;
            }
            if (command == 40 || command == 100 || command == 69 ||
                command == 190 || command == 191) {
                stop("world-changed", now, true);
                return;
            }
            if (command == 109) {
                if (o + 11 > end) {
                    if (waiting) opaqueFrame = true;
                    return;
                }
                int candidateX = u16(payload, o + 6);
                int candidateY = u16(payload, o + 8);
                int candidateZ = payload[o + 10] & 255;
                // Without 65535 in the first field, the update must start on the current tile, its
                // fifth body byte must be under 10, and the next command must be the walk opcode
                // for that move. Vertical change is checked first, so a diagonal gives 101 or 103.
                if (u16(payload, o) != 65535) {
                    // Walk opcode leading from the current tile to the candidate tile.
                    int direction;
                    if (candidateY < y) direction = 101;
                    else if (candidateY > y) direction = 103;
                    else if (candidateX > x) direction = 102;
                    else if (candidateX < x) direction = 104;
                    else direction = 0;
                    if (u16(payload, o) != x || u16(payload, o + 2) != y ||
                        (payload[o + 4] & 255) != z ||
                        (payload[o + 5] & 255) >= 10 || direction == 0 ||
                        o + 13 >= end || (payload[o + 11] & 255) != direction) {
                        o += 11;
                        continue;
                    }
                } else if ((i32(payload, o + 2) & 0xFFFFFFFFL) != playerId) {
                    o += 11;
                    continue;
                }
                acceptMove(candidateX, candidateY, candidateZ, now);
                return;
            } else if (command == 143 && o + 8 <= end &&
                (i32(payload, o) & 0xFFFFFFFFL) == playerId) {
                speed = u16(payload, o + 6);
                // A speed change moves the next step time only between confirmed steps and never
                // during a retry back-off.
                if (running && !waiting && attempts == 0 && steps > 0) {
                    next = stepSentAt + stepInterval(speed, stepGround, diagonal);
                }
            }
            int after = nextField(payload, command, o, end);
            if (after < 0) {
                if (waiting) opaqueFrame = true;
                return;
            }
            o = after;
        }
    }

    private void acceptMove(int candidateX, int candidateY, int candidateZ,
                            long now) {
        // Any position other than the expected tile on the same level ends the walk.
        if (!running || !waiting || candidateX != expectedX ||
            candidateY != expectedY || candidateZ != z) {
            stop("world-changed", now, true);
            return;
        }
        if (cycleStart == -2 && now - started >= LIMIT) {
            stop("completed", now, true);
            return;
        }
        x = candidateX;
        y = candidateY;
        steps++;
        waiting = false;
        attempts = 0;
        // Timed from the send, so reply delay does not stretch the pace.
        next = stepSentAt + stepInterval(speed, stepGround, diagonal);
        if (cycleStart != -2) {
            cursor++;
            String requested = finishing;
            if (requested != null) {
                stop(requested, now, !"returned".equals(requested));
                return;
            }
            // At the end of the list, a one-pass route finishes and a looping one returns to
            // cycleStart.
            if (cursor == dx.length) {
                if (cycleStart < 0) {
                    stop("finished", now, true);
                    return;
                }
                cursor = cycleStart;
            }
        } else if ((cursor += sign) == dx.length) {
            cursor--;
            sign = -1;
        } else if (cursor < 0) {
            cursor = 0;
            sign = 1;
        }
    }

    /**
     * Little-endian, as are i32, put16 and put32.
     */
    static int u16(byte[] p, int o) {
        return (p[o] & 255) | ((p[o + 1] & 255) << 8);
    }

    static int i32(byte[] p, int o) {
        return u16(p, o) | (u16(p, o + 2) << 16);
    }

    static void put16(byte[] p, int o, int v) {
        p[o] = (byte) v;
        p[o + 1] = (byte) (v >>> 8);
    }

    static void put32(byte[] p, int o, int v) {
        put16(p, o, v);
        put16(p, o + 2, v >>> 16);
    }

    // XTEA, 32 rounds, over one 8-byte little-endian block in place.
    static void crypt(byte[] p, int o, int[] key, boolean encrypt) {
        int y = i32(p, o);
        int z = i32(p, o + 4);
        // Subtracting 0x61C88647 equals adding the XTEA delta modulo 2^32, and 0xC6EF3720 is 32
        // times that delta, the sum left after encryption. Java's + binds tighter than ^, which
        // gives the XTEA grouping.
        int sum = encrypt ? 0 : 0xC6EF3720;
        for (int round = 0; round < 32; round++) {
            if (encrypt) {
                y += ((z << 4) ^ (z >>> 5)) + z ^ key[sum & 3] + sum;
                sum -= 0x61C88647;
                z += ((y << 4) ^ (y >>> 5)) + y ^ key[sum >>> 11 & 3] + sum;
            } else {
                z -= ((y << 4) ^ (y >>> 5)) + y ^ key[sum >>> 11 & 3] + sum;
                sum += 0x61C88647;
                y -= ((z << 4) ^ (z >>> 5)) + z ^ key[sum & 3] + sum;
            }
        }
        put32(p, o, y);
        put32(p, o + 4, z);
    }
}
