package org.zeroturnaround.eclipse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The exec helper that runs the agent jar's command line calls (licence info, statistics).
 */
class SafeExecTest {

  @Test
  void collectsExitCodeAndBothStreams() throws Exception {
    // More than a pipe buffer on each stream: neither may stall the child.
    SafeExec.ExecResult result = SafeExec.execute("sh", "-c",
        "head -c 200000 /dev/zero | tr '\\0' o; head -c 200000 /dev/zero | tr '\\0' e >&2; exit 3");
    assertEquals(3, result.exitCode);
    assertEquals(200000, result.output.trim().length());
    assertEquals(200000, result.errorOutput.trim().length());
  }

  @Test
  void execStartsWithoutWaiting(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    File done = dir.resolve("done").toFile();
    SafeExec.exec("sleeper", "sh", "-c", "sleep 1; touch '" + done + "'");
    assertFalse(done.exists());
    for (int i = 0; i < 100 && !done.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(done.exists());
  }
}
