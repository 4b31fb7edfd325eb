package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.SyncOperation;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Tests the connection to a remote server with an info request.
 */
public class InfoRequestUtil {

  public interface Listener {
    void onResponse(String message, boolean isSuccess, boolean finished);
  }

  /**
   * Asks the server being edited (its working copy) in the background. The listener first hears
   * that the test started, then its outcome; the saved server, if any, takes the outcome as status.
   */
  public static void checkConnection(IdeRemoting remoting, RemoteServerConfiguration saved, RemoteServerConfiguration server, Listener listener) {
    listener.onResponse("Connecting to " + server.getUrl() + " ...", true, false);
    Thread t = new Thread(() -> {
      RemoteServerConfiguration.Status status = RemoteServerConfiguration.Status.FAILED;
      try {
        SyncOperation.info(server, null, null);
        status = RemoteServerConfiguration.Status.CONNECTED;
        listener.onResponse("Connection successful.", true, true);
      } catch (Exception e) {
        listener.onResponse("Connection failed: " + describe(e), false, true);
      }
      if (saved != null) {
        saved.setStatus(status);
      }
    }, "rebel-remote-connection-test");
    t.setDaemon(true);
    t.start();
  }

  public static String describe(Exception e) {
    if (e instanceof UnknownHostException) {
      return "unknown host " + e.getMessage();
    } else if (e instanceof ConnectException) {
      return "cannot connect (" + e.getMessage() + ")";
    } else if (e instanceof SocketTimeoutException) {
      return "no answer in time";
    }
    return e.getMessage() == null ? e.toString() : e.getMessage();
  }
}
