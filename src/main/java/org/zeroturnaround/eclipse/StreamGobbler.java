/*
 * Copies a process stream line by line into a Writer on a thread of its own, so a child process is
 * not left blocked on a full pipe while its caller waits. start must run before join, since only
 * start creates the thread that join waits on.
 */
package org.zeroturnaround.eclipse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

public class StreamGobbler implements Runnable {

  private final String name;
  private final InputStream in;
  private final Writer out;
  private Thread thread;

  public StreamGobbler(String name, InputStream in, Writer out) {
    this.name = name;
    this.in = in;
    this.out = out;
  }

  public void start() {
    thread = new Thread(this, "Stream Gobbler [" + name + "]");
    thread.start();
  }
  
  public void join() throws InterruptedException {
    thread.join();
  }
  
  /**
   * Reads until end of stream. readLine drops each line terminator and println writes the platform
   * separator instead. A read failure is written into the same Writer as text plus a stack trace.
   * The input stream is closed in every case, while the Writer is left open.
   */
  public void run() {
    PrintWriter wr = new PrintWriter(out);
    try {
      InputStreamReader isr = new InputStreamReader(in);
      BufferedReader br = new BufferedReader(isr);
      while (true) {
        String s = br.readLine();
        if (s == null) {
          break;
        }
        wr.println(s);
      }
    } catch (Exception ex) {
      wr.println("Problem reading stream " + name + "... :" + ex);
      ex.printStackTrace(wr);
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }
}
