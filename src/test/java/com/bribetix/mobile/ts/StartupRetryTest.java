/*
 * Tests StartupRetry with a fake scheduler that records each delay and action without running it;
 * the tests then run ticks by hand. begin makes attempt 0 at once. Each tick that finds readiness
 * makes the next attempt, and each tick that does not reports a failure.
 */
package com.bribetix.mobile.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupRetryTest {
  private final List<Integer> delays = new ArrayList<>();
  private final List<Runnable> ticks = new ArrayList<>();
  private final List<Integer> attempts = new ArrayList<>();
  private final List<Boolean> failures = new ArrayList<>();
  private final StartupRetry retry = new StartupRetry((delay, action) -> {
    delays.add(delay);
    ticks.add(action);
  });

  private void begin(boolean[] ready) {
    retry.begin(() -> ready[0], (attempt, generation) -> attempts.add(attempt), failures::add, 8_000);
  }

  private void runLastTick() {
    ticks.get(ticks.size() - 1).run();
  }

  /**
   * The ticks give attempts 1 to 5, each scheduled 2,000 apart, then a last wait of the 8,000
   * given to begin. The sixth tick reports one failure with false.
   */
  @Test public void sixRequestsThenTheFailureWithoutRetry() {
    begin(new boolean[] {true});
    for (int i = 0; i < 6; i++) runLastTick();
    assertEquals(List.of(0, 1, 2, 3, 4, 5), attempts);
    assertEquals(List.of(2_000, 2_000, 2_000, 2_000, 2_000, 8_000), delays);
    assertEquals(List.of(false), failures);
  }

  /**
   * Readiness lost before the first tick gives a failure with true and no attempt after 0.
   */
  @Test public void losingReadinessShowsTheFailureWithRetry() {
    boolean[] ready = {true};
    begin(ready);
    ready[0] = false;
    runLastTick();
    assertEquals(List.of(true), failures);
    assertEquals(List.of(0), attempts);
  }

  /**
   * A tick from before stop, or from a begin replaced by a newer one, does nothing. Only the three
   * begins add an attempt each.
   */
  @Test public void stopAndANewBeginCancelOlderTicks() {
    begin(new boolean[] {true});
    Runnable old = ticks.get(0);
    retry.stop();
    old.run();
    assertEquals(List.of(0), attempts);

    begin(new boolean[] {true});
    Runnable older = ticks.get(1);
    begin(new boolean[] {true});
    older.run();
    assertEquals(List.of(0, 0, 0), attempts);
    assertTrue(failures.isEmpty());
  }
}
