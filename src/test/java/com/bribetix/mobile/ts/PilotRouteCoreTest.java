/*
 * Exercises the route walker without Android. A Peer records each packet sent and each status
 * reported, and the test plays the server by feeding encrypted frames to incoming, with time
 * advancing only through tick calls. The helpers build frames with the same crypt and put16 the
 * core uses, and move tracks the position so each confirmation names the right start and end.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PilotRouteCoreTest {
  private static final int[] KEY = {1, 2, 3, 4};
  private final List<byte[]> sent = new ArrayList<>();
  private final List<String> statuses = new ArrayList<>();
  private final PilotRouteCore core = new PilotRouteCore(new PilotRouteCore.Peer() {
    @Override public void send(byte[] data) { sent.add(data.clone()); }
    @Override public void status(String state, int steps, long elapsed) { statuses.add(state + "," + steps); }
  });
  private int x = 100, y = 100;

  /**
   * Arms at time 0 with ground one entry longer than the route, all 100; cycleStart -2 selects
   * arm, and any other value selects armSaved with that cycle start. KEY is cloned for each call
   * so the shared key stays untouched.
   */
  private void arm(int[] directions, int cycleStart, boolean sequenced, int sequence) {
    int[] ground = new int[directions.length + 1];
    Arrays.fill(ground, 100);
    if (cycleStart == -2) core.arm(0, 5000, x, y, 7, directions, ground, 220, KEY.clone(), sequenced, sequence);
    else core.armSaved(0, 5000, x, y, 7, directions, ground, 220, KEY.clone(), sequenced, sequence, cycleStart);
  }

  private int lastOpcode() {
    byte[] packet = sent.get(sent.size() - 1);
    // The first 8-byte block after the 6-byte header holds the count and then the first command,
    // so byte 2 is the opcode.
    byte[] body = Arrays.copyOfRange(packet, 6, 14);
    PilotRouteCore.crypt(body, 0, KEY, false);
    return body[2] & 255;
  }

  /** A server frame holding these commands, encrypted under the key. */
  private static byte[] frame(int... commands) {
    // Two count bytes plus the commands, rounded up to whole 8-byte blocks: 3 commands need 5
    // bytes and take 8, and the 15 values in move need 17 and take 24.
    byte[] plain = new byte[(commands.length + 2 + 7) / 8 * 8];
    PilotRouteCore.put16(plain, 0, commands.length);
    for (int i = 0; i < commands.length; i++) plain[2 + i] = (byte) commands[i];
    for (int o = 0; o < plain.length; o += 8) PilotRouteCore.crypt(plain, o, KEY, true);
    byte[] frame = new byte[6 + plain.length];
    // The length field counts the bytes after itself, so a 24-byte body gives 28 in a 30-byte
    // frame.
    PilotRouteCore.put16(frame, 0, 4 + plain.length);
    System.arraycopy(plain, 0, frame, 6, plain.length);
    return frame;
  }

  /** The server's confirmation of a step by dx, dy. */
  private byte[] move(int dx, int dy) {
    int toX = x + dx, toY = y + dy;
    byte[] reply = frame(109, x & 255, x >> 8, y & 255, y >> 8, 7, 1, toX & 255, toX >> 8, toY & 255, toY >> 8, 7,
        dy < 0 ? 101 : dy > 0 ? 103 : dx > 0 ? 102 : 104, 0, 0);
    x = toX;
    y = toY;
    return reply;
  }

  private static final byte[] REFUSAL = frame(180, 21, 20, 0, 'S', 'o', 'r', 'r', 'y', ',', ' ', 'n', 'o', 't', ' ',
      'p', 'o', 's', 's', 'i', 'b', 'l', 'e', '.', 181, 0);

  /**
   * Refused: a cycle start past the route, cycle start 0 on the route {1,1}, a direction of 9,
   * ground not one longer than the route, 0 in place of 5000, and arming a core that is already
   * armed.
   */
  @Test public void armingRefusesABadRoute() {
    int[] ground = {100, 100, 100};
    assertThrows(IllegalArgumentException.class, () -> core.armSaved(0, 5000, 100, 100, 7, new int[] {1, 1}, ground, 220, KEY, false, 0, 2));
    assertThrows(IllegalArgumentException.class, () -> core.armSaved(0, 5000, 100, 100, 7, new int[] {1, 1}, ground, 220, KEY, false, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> core.armSaved(0, 5000, 100, 100, 7, new int[] {1, 9}, ground, 220, KEY, false, 0, -1));
    assertThrows(IllegalArgumentException.class, () -> core.armSaved(0, 5000, 100, 100, 7, new int[] {1}, ground, 220, KEY, false, 0, -1));
    assertThrows(IllegalArgumentException.class, () -> core.armSaved(0, 0, 100, 100, 7, new int[] {1, 5}, ground, 220, KEY, false, 0, 0));
    arm(new int[] {1, 5}, 0, false, 0);
    assertThrows(IllegalArgumentException.class, () -> arm(new int[] {1, 5}, 0, false, 0));
  }

  @Test public void stepIntervalFollowsSpeedAndGround() {
    // Ground 130 instead of 100 turns 200 ms into 300, the flag triples 200 to 600, speed 0 gives
    // 320, and the extreme pair gives 15 000.
    assertEquals(200, PilotRouteCore.stepInterval(220, 100, false));
    assertEquals(300, PilotRouteCore.stepInterval(220, 130, false));
    assertEquals(600, PilotRouteCore.stepInterval(220, 100, true));
    assertEquals(320, PilotRouteCore.stepInterval(0, 100, false));
    assertEquals(15_000, PilotRouteCore.stepInterval(1, 65535, false));
  }

  @Test public void aSavedRouteWalksOneConfirmedStepAtATime() {
    arm(new int[] {1, 7}, -1, false, 0);
    // The first step goes 350 ms after the switch to background: nothing at 1 349, a step at 1
    // 350, and nothing more while that step waits for confirmation.
    core.background(1_000);
    core.tick(1_349);
    assertTrue(sent.isEmpty());
    core.tick(1_350);
    assertEquals(102, lastOpcode());
    core.tick(1_560);
    assertEquals(1, sent.size());
    byte[] reply = move(1, 0);
    // The reply arrives split inside its 6-byte header, so the core has to hold partial frames
    // until the rest comes.
    core.incoming(Arrays.copyOf(reply, 5), 1_400);
    core.incoming(Arrays.copyOfRange(reply, 5, reply.length), 1_400);
    core.tick(1_549);
    assertEquals(1, sent.size());
    // The next step is due 200 ms after the previous one was sent, at 1 550, not 200 ms after the
    // reply that came at 1 400.
    core.tick(1_550);
    assertEquals(103, lastOpcode());
    byte[] last = move(0, 1);
    // An unrelated frame and the last confirmation arrive joined in one buffer, and both must be
    // parsed.
    byte[] joined = Arrays.copyOf(frame(29), frame(29).length + last.length);
    System.arraycopy(last, 0, joined, frame(29).length, last.length);
    core.incoming(joined, 1_600);
    assertEquals(List.of("armed,0", "running,0", "finished,2"), statuses);
  }

  @Test public void aStepWithoutAnswerEndsByWhatCame() {
    arm(new int[] {1, 1}, -1, false, 0);
    core.background(0);
    core.tick(350);
    core.tick(15_349);
    assertTrue(core.running());
    // With no reply, the walk ends exactly 15 000 ms after the step was sent, and the session
    // stays held until pause.
    core.tick(15_350);
    assertEquals("no-response,0", statuses.get(2));
    assertTrue(core.holdingSession());
    core.pause(15_400);
    assertFalse(core.keeping());

    for (int[] unread : new int[][] {{1, 2, 3}, {}}) {
      statuses.clear();
      arm(new int[] {1, 1}, -1, false, 0);
      core.background(0);
      core.tick(350);
      // Bytes that do not parse end as unread-response, and a readable frame without a
      // confirmation ends as unconfirmed; foreground closes each walk so the next arm is allowed.
      core.incoming(unread.length > 0 ? new byte[] {5, 0, 1, 2, 3, 4, 5} : frame(29), 400);
      core.tick(15_350);
      assertEquals(unread.length > 0 ? "unread-response,0" : "unconfirmed,0", statuses.get(2));
      core.foreground(15_400);
    }
  }

  @Test public void anUnreadableReplyIsProbed() {
    arm(new int[] {1, 1}, -1, false, 0);
    core.mapRange(17, 13);
    core.background(0);
    core.tick(350);
    core.incoming(new byte[] {5, 0, 1, 2, 3, 4, 5}, 400);
    // After an unreadable reply, a probe goes out 3 500 ms after the step, carrying 66, then the
    // first mapRange value 17, then 15.
    core.tick(3_849);
    assertEquals(102, lastOpcode());
    core.tick(3_850);
    byte[] probe = Arrays.copyOfRange(sent.get(sent.size() - 1), 6, 14);
    PilotRouteCore.crypt(probe, 0, KEY, false);
    assertEquals(List.of(66, 17, 15), List.of(probe[2] & 255, probe[3] & 255, probe[4] & 255));
  }

  @Test public void refusalsBackOffThenEndTheWalk() {
    arm(new int[] {1, 1}, -1, false, 0);
    core.background(0);
    long now = 350;
    // Each refusal delays the retry by 1, 2, 4, 8 and then 15 seconds; the sixth refusal ends the
    // walk.
    for (long delay : new long[] {1_000, 2_000, 4_000, 8_000, 15_000}) {
      core.tick(now);
      core.incoming(REFUSAL, now);
      core.tick(now + delay - 1);
      int before = sent.size();
      now += delay;
      core.tick(now);
      assertEquals(before + 1, sent.size());
      sent.remove(sent.size() - 1);
    }
    core.tick(now);
    core.incoming(REFUSAL, now);
    assertEquals("walk-refused,0", statuses.get(statuses.size() - 1));
  }

  @Test public void theSequenceWrapsAndClientFramesStopTheWalk() {
    arm(new int[] {1, 1}, -1, true, Integer.MAX_VALUE - 2);
    core.background(0);
    core.tick(350);
    assertEquals(Integer.MAX_VALUE - 1, PilotRouteCore.i32(sent.get(0), 2));
    byte[] keepalive = frame(30);
    // Builds a client keepalive by hand: one command, 30, in a single 8-byte block, with length
    // field 12 for a 14-byte frame.
    PilotRouteCore.put16(keepalive, 6, 1);
    keepalive = Arrays.copyOf(keepalive, 14);
    PilotRouteCore.put16(keepalive, 0, 12);
    byte[] body = {1, 0, 30, 0, 0, 0, 0, 0};
    PilotRouteCore.crypt(body, 0, KEY, true);
    System.arraycopy(body, 0, keepalive, 6, 8);
    core.webFrame(keepalive, 400);
    // The first packet carried MAX-1, and the next carries 1, so the sequence wrapped past
    // Integer.MAX_VALUE; a keepalive from the page does not stop the walk.
    assertEquals(1, PilotRouteCore.i32(sent.get(1), 2));
    assertTrue(core.running());
    // Any other client command ends the walk with control, and a header length that does not match
    // the bytes is refused.
    core.webFrame(frame(101), 500);
    assertEquals("control,0", statuses.get(2));
    assertThrows(IllegalArgumentException.class, () -> core.webFrame(new byte[] {9, 0, 0, 0, 0, 0}, 600));
  }

  @Test public void aPatrolWalksForwardAndBackUntilItsLimit() {
    arm(new int[] {1, 1}, -2, false, 0);
    core.background(0);
    List<Integer> opcodes = new ArrayList<>();
    long now = 350;
    for (int step = 0; step < 5; step++) {
      core.tick(now);
      opcodes.add(lastOpcode());
      int dx = lastOpcode() == 102 ? 1 : -1;
      core.incoming(move(dx, 0), now);
      now += 200;
    }
    assertEquals(List.of(102, 102, 104, 104, 102), opcodes);
    // At LIMIT the patrol ends after five steps but keeps the connection. It sends 30 at LIMIT
    // plus HEARTBEAT and lets go at LIMIT plus GRACE.
    core.tick(PilotRouteCore.LIMIT);
    assertEquals("completed,5", statuses.get(2));
    assertTrue(core.keeping());
    core.tick(PilotRouteCore.LIMIT + PilotRouteCore.HEARTBEAT);
    assertEquals(30, lastOpcode());
    core.tick(PilotRouteCore.LIMIT + PilotRouteCore.GRACE);
    assertFalse(core.keeping());
  }
}
