/*
 * Runs a small HTTP server on the loopback address at a port the system picks, and turns each
 * request to /notifications into an IDE popup. start and stop guard the single server field under
 * the instance lock, so a second start call reuses the running server. getNotificationUrl reports
 * where the server listens. Requests are handled one at a time on a daemon thread. Query and POST
 * form parameters are merged; a request with a message gets a notification and a 200 reply, and
 * any other request gets 400.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Local HTTP endpoint, on the loopback address only, that launched applications' agents post
 * notifications to. A request (GET query or form-encoded POST) carries title, message and level
 * (INFO, WARN or ERROR); the message is shown to the user through UserNotifications.
 */
public class IDEPluginHttpServerHolder {

  private static final Log log = Log.getInstance(IDEPluginHttpServerHolder.class);
  private static final String PATH = "/notifications";
  private static final IDEPluginHttpServerHolder instance = new IDEPluginHttpServerHolder();

  private HttpServer server;

  public static IDEPluginHttpServerHolder getInstance() {
    return instance;
  }

  public synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    // Port 0 lets the system choose a free port, so callers must read it back through
    // getNotificationUrl. Backlog 0 leaves the queue length to the system default.
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext(PATH, this::handle);
    // One daemon thread serves every exchange in turn, so notifications are sent one by one and
    // this thread does not keep the JVM alive.
    s.setExecutor(Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "rebel-ide-http");
      t.setDaemon(true);
      return t;
    }));
    s.start();
    // Set only after start succeeds, so a failed create or start leaves server null and a later
    // start call tries again.
    server = s;
    log.info("Listening to notifications at {}", getNotificationUrl());
  }

  public synchronized void stop() {
    if (server != null) {
      // Delay 0 stops at once without waiting for exchanges in progress.
      server.stop(0);
      server = null;
    }
  }

  /**
   * Null while the server is not running.
   */
  public synchronized String getNotificationUrl() {
    if (server == null) {
      return null;
    }
    InetSocketAddress address = server.getAddress();
    return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> params;
      try {
        params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
          try (InputStream in = exchange.getRequestBody()) {
            // Body values are put after the query values, so a key in both takes the body's value:
            // query message=a with body message=b gives b.
            params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
          }
        }
      } catch (IllegalArgumentException e) {
        // A bad percent-encoding: nothing of the request is read, so it is answered as one
        // without a message.
        log.debug("Malformed notification: {}", e.getMessage());
        params = new HashMap<String, String>();
      }
      String message = params.get("message");
      log.debug("Received notification {}", params);
      if (message != null) {
        UserNotifications.getInstance().startNotification(Repeat.ALWAYS, Area.IDE, toLevel(params.get("level")))
            .immediate().setMessage(new HtmlMessageProducer(params.get("title"), message)).send();
      }
      // The length is the byte count of the UTF-8 reply, which matches exactly what is written
      // below.
      byte[] reply = (message != null ? "OK" : "Missing message").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(message != null ? 200 : 400, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    } finally {
      // Closing in finally releases the exchange even when sending the notification or writing the
      // reply throws.
      exchange.close();
    }
  }

  private static Map<String, String> parse(String encoded) {
    Map<String, String> result = new HashMap<String, String>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        int eq = pair.indexOf('=');
        // eq > 0 skips pairs with no '=' and pairs with an empty key. "a=" still gives key a with
        // value "", and URLDecoder turns '+' into a space.
        if (eq > 0) {
          result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return result;
  }

  private static Level toLevel(String level) {
    // Upper-casing with Locale.ENGLISH does not depend on the user's locale, so "error" always
    // matches ERROR.
    String name = level == null ? "" : level.toUpperCase(Locale.ENGLISH);
    if (name.equals("ERROR")) {
      return Level.ERROR;
    }
    // Any name starting with WARN, such as "warn" or "Warning", gives WARNING. Null, empty and
    // unknown values fall back to INFO.
    return name.startsWith("WARN") ? Level.WARNING : Level.INFO;
  }
}
