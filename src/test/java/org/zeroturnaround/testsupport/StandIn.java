package org.zeroturnaround.testsupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A stand-in from stubs/ run with the JDK's source launcher on a loopback port (its first argument), for the unit
 * tests; close() stops it. Also the one temporary user.home of the test JVM.
 */
public final class StandIn implements AutoCloseable {

  public final Process process;
  public final int port;
  /** The first line the stand-in prints, once it listens. */
  public final String banner;

  public StandIn(String script, String... args) throws Exception {
    this(freePort(), script, args);
  }

  public StandIn(int port, String script, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        Path.of(script).toAbsolutePath().toString(), String.valueOf(port)));
    cmd.addAll(List.of(args));
    this.port = port;
    process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    banner = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /**
   * The preferences read user.home once per JVM, so the temporary home that an earlier test class made is kept.
   */
  public static Path useTempHome() {
    try {
      String current = System.getProperty("user.home");
      if (current != null && current.startsWith(System.getProperty("java.io.tmpdir"))) {
        return Path.of(current);
      }
      Path dir = Files.createTempDirectory("test-home");
      System.setProperty("user.home", dir.toString());
      Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir.toFile())));
      return dir;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }
}
