/*
 * Runs a stub server in a child JVM, passing the address, keystore and password from system
 * properties ahead of the caller's options. A daemon thread queues every line the child prints,
 * stderr included. The constructor blocks until "ready", so callers only talk to a listening
 * server. next consumes the queue, command writes to the child's standard input, and close ends
 * the process.
 */
package com.bribetix.mobile.ts;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Runs a stand-in server of stubs/ in its own process, as the build notes advise for TLS servers. */
final class StandIn implements AutoCloseable {
  private final Process process;
  private final Writer input;
  /**
   * next removes every line it looks at, returned or skipped, so reading this queue directly sees
   * only what no next call has taken.
   */
  final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

  private StandIn(String main, String address, String... options) throws Exception {
    // Uses the same Java runtime as the tests.
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("stand.classpath"), main, "--address", address,
        "--keystore", System.getProperty("stand.keystore"), "--pass", System.getProperty("stand.pass")));
    command.addAll(Arrays.asList(options));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    // Reading the output on its own thread keeps the child from blocking on a full pipe.
    Thread reader = new Thread(() -> {
      try (BufferedReader output = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = output.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
      }
    });
    // As a daemon, the reader never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    next(line -> line.equals("ready"));
  }

  /** The portal on 127.0.0.1:443, with a policy of these version codes and asset set. */
  static StandIn portal(int minimum, int latest, String assets, String... more) throws Exception {
    List<String> options = new ArrayList<>(Arrays.asList("--minimum", "" + minimum, "--latest", "" + latest,
        "--assets", assets));
    options.addAll(Arrays.asList(more));
    return new StandIn("studio.PortalStandIn", "127.0.0.1", options.toArray(new String[0]));
  }

  static StandIn relay(String... options) throws Exception {
    return new StandIn("studio.RelayStandIn", "127.0.0.2", options);
  }

  /** The next printed line that matches, skipping others; fails after 20 s. */
  String next(Predicate<String> wanted) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      String line = lines.poll(100, TimeUnit.MILLISECONDS);
      if (line != null && wanted.test(line)) return line;
      // Stops early only when the child has exited and every line it printed has been read.
      if (line == null && !process.isAlive() && lines.isEmpty()) break;
    }
    throw new AssertionError("stand-in did not print the line wanted");
  }

  void command(String line) throws Exception {
    input.write(line + "\n");
    input.flush();
  }

  @Override public void close() throws Exception {
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }
}
