// Stand-in for the remote server that projects are synchronized to (on the real product side the
// agent running inside the remote application). It answers the connection test and really stores
// what the plug-in sends. Plain JDK; run as
//   java stubs/remoteserver/RemoteServerStub.java <port> <dataDir> [serverPassword] [user:password]
// and enter http://127.0.0.1:<port>/ (any path prefix works) as the server URL.
//
// Protocol (com.talnolio.jrebel.remoting.SyncOperation), one POST per operation:
//   <url>/rebel-remote/info[?module=M]            answers properties deploymentId= (new at every
//                                                 start) and modules= (the folders in dataDir)
//   <url>/rebel-remote/fileModified?module=M&path=P   body stored as <dataDir>/M/P
//   <url>/rebel-remote/fileDeleted?module=M&path=P    deletes <dataDir>/M/P (absent is fine)
// With a server password every request must carry X-Rebel-Signature, the hex HMAC-SHA256 (key:
// password) of "op\nmodule\npath\nsha256hex(body)"; with user:password it needs HTTP Basic
// authentication. Failures answer 401; a bad module or a path leaving the module folder 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RemoteServerStub {

  private static final String DEPLOYMENT_ID = UUID.randomUUID().toString();

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path data = new File(args[1]).getAbsoluteFile().toPath().normalize();
    String password = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
    String basic = args.length > 3 ? "Basic " + Base64.getEncoder().encodeToString(args[3].getBytes(StandardCharsets.UTF_8)) : null;
    Files.createDirectories(data);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try {
        handle(ex, data, password, basic);
      } catch (Exception e) {
        answer(ex, 500, String.valueOf(e));
      }
    });
    server.start();
    System.out.println("Remote server stand-in on http://127.0.0.1:" + port + "/ storing into " + data);
  }

  private static void handle(HttpExchange ex, Path data, String password, String basic) throws Exception {
    String uri = ex.getRequestURI().getPath();
    int at = uri.lastIndexOf("/rebel-remote/");
    if (at < 0 || !"POST".equals(ex.getRequestMethod())) {
      answer(ex, 404, "not found");
      return;
    }
    String op = uri.substring(at + "/rebel-remote/".length());
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String module = q.get("module");
    String path = q.getOrDefault("path", "");
    byte[] body = ex.getRequestBody().readAllBytes();
    if (basic != null && !basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      answer(ex, 401, "HTTP Basic authentication failed");
      return;
    }
    if (password != null) {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String signed = op + "\n" + module + "\n" + path + "\n" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
      String expected = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
      if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), String.valueOf(ex.getRequestHeaders().getFirst("X-Rebel-Signature")).getBytes(StandardCharsets.UTF_8))) {
        answer(ex, 401, "server authentication failed");
        return;
      }
    }
    if ("info".equals(op)) {
      File[] dirs = data.toFile().listFiles(File::isDirectory);
      String modules = Arrays.stream(dirs == null ? new File[0] : dirs).map(File::getName).sorted().collect(Collectors.joining(","));
      answer(ex, 200, "deploymentId=" + DEPLOYMENT_ID + "\nmodules=" + modules + "\n");
      return;
    }
    if (module == null || !module.matches("[A-Za-z0-9._-]+") || module.matches("\\.+") || path.isEmpty()) {
      answer(ex, 400, "bad module or path");
      return;
    }
    Path moduleDir = data.resolve(module);
    Path target = moduleDir.resolve(path).normalize();
    if (!target.startsWith(moduleDir) || target.equals(moduleDir)) {
      answer(ex, 400, "path outside the module");
      return;
    }
    if ("fileModified".equals(op)) {
      Files.createDirectories(target.getParent());
      Files.write(target, body);
    } else if ("fileDeleted".equals(op)) {
      Files.deleteIfExists(target);
    } else {
      answer(ex, 404, "unknown operation " + op);
      return;
    }
    System.out.println(op + " " + module + "/" + path + " (" + body.length + " bytes)");
    answer(ex, 200, "OK");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  private static void answer(HttpExchange ex, int code, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
