package org.zeroturnaround.eclipse;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class SafeExec {

  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }
  
  /**
   * Executes cmdArray and collects its exit code, standard output and error output.
   * 
   * @return exit code -1 if interrupted while waiting
   * @throws IOException
   */
  public static ExecResult execute(String... cmdArray) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray);
    StringWriter out = new StringWriter();
    StringWriter err = new StringWriter();
    StreamGobbler outGobbler = new StreamGobbler("outputStream", process.getInputStream(), out);
    StreamGobbler errGobbler = new StreamGobbler("errorStream", process.getErrorStream(), err);
    // Both streams are drained on their own threads before waitFor, so a child that fills one pipe
    // buffer cannot stall while the other is being read.
    outGobbler.start();
    errGobbler.start();
    try {
      outGobbler.join();
      errGobbler.join();
      return new ExecResult(process.waitFor(), out.toString(), err.toString());
    } catch (InterruptedException e) {
      // An interrupt while waiting yields -1 with whatever output had been captured up to that
      // point.
      return new ExecResult(-1, out.toString(), err.toString());
    }
  }

  /**
   * Starts cmdArray and returns without waiting for it. Its output is read on threads named after
   * name and discarded, so the process never blocks on a full pipe.
   */
  public static void exec(String name, String... cmdArray) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray);
    new StreamGobbler(name + " output", process.getInputStream(), Writer.nullWriter()).start();
    new StreamGobbler(name + " errors", process.getErrorStream(), Writer.nullWriter()).start();
  }
}
