// Stands in for the vendor's License Server (the Team URL a user enters) and for the vendor's
// trial/activation service. Both ALWAYS refuse, in the JSON reply format that the plug-in's
// LeaseClient/ServerReply and trial registration read. Nothing here grants a seat or a trial.
//
// Run: java stubs/licenseserver/src/LicenseServerStub.java [port]   (default 8047, 127.0.0.1 only)
// Team URL: http://127.0.0.1:<port>/<any-token>
// Trial service: start Eclipse with -Drebel.trial.url=http://127.0.0.1:<port>/trial/register

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8047;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", LicenseServerStub::handle);
    server.start();
    System.out.println("License Server / trial service stand-in (refuses everything) on http://127.0.0.1:" + port);
  }

  private static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    ex.getRequestBody().readAllBytes();
    int code;
    String body;
    if (path.contains("/trial/")) {
      // Trial service: a negative status is a refusal; content is the message shown to the user.
      code = 200;
      body = "{\"status\":-1,\"content\":\"Trial registration refused: this service grants no trials.\"}";
    } else if (path.endsWith("/jrebel/validate-connection") || path.endsWith("/jrebel/license-status") || path.endsWith("/jrebel/leases")
        || path.endsWith("/jrebel/leases-reserve-seat") || (path.contains("/jrebel/leases/") && "POST".equals(ex.getRequestMethod()))) {
      // License Server: the request is understood and the seat is denied.
      code = 200;
      body = "{\"statusCode\":\"ACCESS_DENIED\",\"msg\":\"This License Server grants no seats.\",\"serverProtocolVersion\":\"1.1\"}";
    } else {
      // Lease deletion, client state, statistics, reactivation: nothing is known or accepted here.
      code = path.contains("/api/rebel-client/state/") || path.contains("/jrebel/leases/") ? 404 : 403;
      body = "{\"statusCode\":\"ACCESS_DENIED\",\"msg\":\"Refused.\"}";
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
