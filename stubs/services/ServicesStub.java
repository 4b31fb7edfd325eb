// Stand-in for the vendor's web services that the plug-in posts to and reads from: support
// ticket upload, usage metrics, NPS score, and the nightly agent build lookup and download.
// Plain JDK; run as `java stubs/services/ServicesStub.java <port> <dataDir>` and point the
// plug-in at it with -Drebel.services.url=http://127.0.0.1:<port>.
//
//   POST /support/upload   body (zip) stored as <dataDir>/support/<n>.zip, answers "<n>"
//   POST /metrics          body (form) stored as <dataDir>/metrics/<n>.txt
//   POST /nps              body (form) stored as <dataDir>/nps/<n>.txt
//   GET  /nightly/latest   the newest (last modified) .jar or .zip in <dataDir>/nightly, as
//                          properties version= (Implementation-Version of the jar, or of the
//                          first jar inside the zip), file=, size=; 404 when there is none
//   GET  /nightly/download/<file>  that file of <dataDir>/nightly
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ServicesStub {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    File data = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/support/upload", ex -> store(ex, new File(data, "support"), ".zip"));
    server.createContext("/metrics", ex -> store(ex, new File(data, "metrics"), ".txt"));
    server.createContext("/nps", ex -> store(ex, new File(data, "nps"), ".txt"));
    server.createContext("/nightly/latest", ex -> latest(ex, new File(data, "nightly")));
    server.createContext("/nightly/download/", ex -> download(ex, new File(data, "nightly")));
    server.start();
    System.out.println("services stand-in on http://127.0.0.1:" + port + " data in " + data.getAbsolutePath());
  }

  private static void store(HttpExchange ex, File dir, String suffix) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      answer(ex, 405, "POST only");
      return;
    }
    Files.createDirectories(dir.toPath());
    File file;
    synchronized (ServicesStub.class) {
      int n = count(dir);
      do {
        file = new File(dir, ++n + suffix);
      } while (file.exists());
      try (InputStream in = ex.getRequestBody()) {
        Files.copy(in, file.toPath());
      }
    }
    answer(ex, 200, file.getName().replace(suffix, ""));
  }

  private static int count(File dir) {
    String[] names = dir.list();
    return names == null ? 0 : names.length;
  }

  private static void latest(HttpExchange ex, File dir) throws IOException {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".jar") || name.endsWith(".zip"));
    Optional<File> newest = files == null ? Optional.empty() : Arrays.stream(files).max(Comparator.comparingLong(File::lastModified));
    String version = newest.isPresent() ? version(newest.get()) : null;
    if (version == null) {
      answer(ex, 404, "no nightly build");
      return;
    }
    answer(ex, 200, "version=" + version + "\nfile=" + newest.get().getName() + "\nsize=" + newest.get().length() + "\n");
  }

  private static String version(File file) {
    try {
      if (file.getName().endsWith(".jar")) {
        try (JarFile jar = new JarFile(file)) {
          return implementationVersion(jar.getManifest());
        }
      }
      try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
          if (!e.isDirectory() && e.getName().endsWith(".jar")) {
            return implementationVersion(new JarInputStream(zip).getManifest());
          }
        }
      }
    } catch (IOException e) {
      System.err.println("unreadable build " + file + ": " + e);
    }
    return null;
  }

  private static String implementationVersion(Manifest manifest) {
    return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
  }

  private static void download(HttpExchange ex, File dir) throws IOException {
    String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/nightly/download/".length()), StandardCharsets.UTF_8);
    File file = new File(dir, name);
    if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
      answer(ex, 404, "no such build");
      return;
    }
    ex.sendResponseHeaders(200, file.length());
    try (OutputStream out = ex.getResponseBody()) {
      Files.copy(file.toPath(), out);
    }
  }

  private static void answer(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
