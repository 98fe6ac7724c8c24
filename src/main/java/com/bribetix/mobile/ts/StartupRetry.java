/*
 * Repeats a startup request at fixed intervals, using a generation counter to cancel it. begin
 * bumps the generation and runs attempt 0. Each tick checks the generation and the ready
 * condition, calls the request with the attempt and generation, and schedules the next tick
 * through Timer. stop, or a new begin, bumps the generation so that pending ticks from older runs
 * return at once.
 */
package com.bribetix.mobile.ts;

import java.util.function.BooleanSupplier;

final class StartupRetry {
	interface Timer {
		void after(int delayMillis, Runnable action);
	}

	interface Request {
		void start(int attempt, int generation);
	}

	interface Failure {
		void show(boolean allowRetry);
	}

	static final int INTERVAL = 2_000;
	static final int LAST = 5;

	private final Timer timer;
	private int generation;

	StartupRetry(Timer timer) {
		this.timer = timer;
	}

	boolean current(int candidate) {
		return generation == candidate;
	}

	void stop() {
		generation++;
	}

	void begin(BooleanSupplier ready, Request request, Failure failed, int diagnosticDelay) {
		tick(++generation, 0, ready, request, failed, diagnosticDelay);
	}

	private void tick(int active, int attempt, BooleanSupplier ready, Request request, Failure failed, int diagnosticDelay) {
		if (!current(active)) return;
		boolean settled = ready.getAsBoolean();
		// If ready turns false, the run stops and the failure is shown with a retry offered.
		// Attempts 0 to 5 each make a request, and attempt 6 shows the failure with no retry.
		// Attempts 0 to 4 are followed by 2000 ms each, and attempt 5 by diagnosticDelay. With
		// diagnosticDelay 8000, that is about 18 s after begin.
		if (!settled || attempt > LAST) {
			stop();
			failed.show(!settled);
			return;
		}

		// The generation is passed along so the request's callbacks can check current before
		// acting.
		request.start(attempt, active);
		timer.after(attempt == LAST ? diagnosticDelay : INTERVAL,
				() -> tick(active, attempt + 1, ready, request, failed, diagnosticDelay));
	}
}
