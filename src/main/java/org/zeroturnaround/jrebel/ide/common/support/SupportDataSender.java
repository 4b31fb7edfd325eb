/*
 * Sends a support ticket on the caller's thread. syncPackAndSend reports INIT, builds the zip in
 * pack(), reports the zip's size at SEND, uploads it in post() and reports the outcome. The cancel
 * flag is polled after INIT, after packing, and every 200 ms while the upload runs; a cancel
 * reports CANCELED and ends the send without an exception. The temporary zip is deleted however
 * the send ends.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Packs a support ticket into a zip (comment.txt, ticket.properties with the email and the IDE,
 * and logs/ with the tail of each log) and posts it to {rebel.services.url}/support/upload. The
 * stages go to the listener; every send ends in COMPLETED, CANCELED or ERROR.
 */
public class SupportDataSender {

  private static final Log log = Log.getInstance(SupportDataSender.class);

  static final String SERVICES_URL_PROPERTY = "rebel.services.url";
  private static final String DEFAULT_SERVICES_URL = "https://services.vendor.example";

  /** Only the last 10 MB of each log go along. */
  static final long MAX_LOG_BYTES = 10L * 1024 * 1024;

  public enum IDE {
    ECLIPSE
  }

  public enum Stage {
    INIT, PACK, SEND, CANCELED, COMPLETED, ERROR
  }

  public interface StageListener {
    void onStageChanged(SupportDataSender sender, Stage stage, String message);
  }

  private final CancelFlagProvider cancelFlagProvider;
  private final SupportFormData data;
  private final StageListener listener;
  private final IDE ide;

  public SupportDataSender(CancelFlagProvider cancelFlagProvider, SupportFormData data, StageListener listener, IDE ide) {
    this.cancelFlagProvider = cancelFlagProvider;
    this.data = data;
    this.listener = listener;
    this.ide = ide;
  }

  /**
   * Blocks until the ticket is sent, cancelled or failed. A failure is reported as ERROR and thrown.
   */
  public void syncPackAndSend() throws Exception {
    // Declared outside the try so the finally can delete the zip pack() created, also after a
    // cancel or a failed upload.
    File zip = null;
    try {
      stage(Stage.INIT, null);
      if (cancelled()) {
        return;
      }
      stage(Stage.PACK, null);
      zip = pack();
      if (cancelled()) {
        return;
      }
      // The message is a readable size; for example, 1536 bytes shows as 1 KB.
      stage(Stage.SEND, FileUtils.byteCountToDisplaySize(zip.length()));
      Integer status = post(zip);
      // null means post() saw a cancel and has already reported CANCELED.
      if (status == null) {
        return;
      }
      // Any 2xx status counts as success (for example, 204 / 100 = 2); other statuses are reported
      // as ERROR but, unlike exceptions, are not thrown.
      if (status / 100 == 2) {
        stage(Stage.COMPLETED, null);
      } else {
        stage(Stage.ERROR, "Support service answered " + status);
      }
    } catch (Exception e) {
      stage(Stage.ERROR, e.toString());
      throw e;
    } finally {
      if (zip != null) {
        zip.delete();
      }
    }
  }

  /**
   * Every stage is logged and passed to the listener on the thread running syncPackAndSend,
   * including CANCELED reported from inside post().
   */
  private void stage(Stage stage, String message) {
    log.debug("Support ticket stage {} {}", stage, StringUtils.defaultString(message));
    listener.onStageChanged(this, stage, message);
  }

  /**
   * Reports CANCELED itself, so callers only need to return.
   */
  private boolean cancelled() {
    if (cancelFlagProvider.isCancelled()) {
      stage(Stage.CANCELED, null);
      return true;
    }
    return false;
  }

  private File pack() throws IOException {
    File zip = File.createTempFile("support", ".zip");
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    Properties ticket = new Properties();
    // The email is trimmed and cut to MAX_EMAIL_LENGTH characters; a null email becomes an empty
    // value.
    ticket.setProperty("email", StringUtils.left(StringUtils.defaultString(data.getEmail()).trim(), SupportFormInfoProvider.MAX_EMAIL_LENGTH));
    ticket.setProperty("ide", ide.name());
    ticket.setProperty("ide.version", StringUtils.defaultString(settings.getIdeVersion()));
    ticket.setProperty("plugin.version", StringUtils.defaultString(settings.getIdePluginVersion()));
    ticket.setProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
    ticket.setProperty("java", System.getProperty("java.version"));
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      out.putNextEntry(new ZipEntry("comment.txt"));
      // A null comment becomes an empty entry, and a longer comment is cut to MAX_COMMENT_LENGTH
      // characters.
      out.write(StringUtils.left(StringUtils.defaultString(data.getComment()), SupportFormInfoProvider.MAX_COMMENT_LENGTH).getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("ticket.properties"));
      ticket.store(out, null);
      // Only existing files get an entry, and the counter prefix counts just those, so two logs
      // with the same name become logs/0-x.log and logs/1-x.log.
      int i = 0;
      for (File file : data.getLogFiles()) {
        if (file.isFile()) {
          out.putNextEntry(new ZipEntry("logs/" + (i++) + "-" + file.getName()));
          copyTail(file, out);
        }
      }
    } catch (IOException | RuntimeException e) {
      // On failure the caller never receives this file, so it is deleted here.
      zip.delete();
      throw e;
    }
    return zip;
  }

  private static void copyTail(File file, OutputStream out) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      // Reading starts at the last MAX_LOG_BYTES: a 25 MB log is read from byte 15 MB, and a log
      // under 10 MB is read from its start.
      in.seek(Math.max(0, in.length() - MAX_LOG_BYTES));
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
  }

  /**
   * The HTTP status, or null when cancelled during the upload.
   */
  private Integer post(File zip) throws Exception {
    // A blank or unset property falls back to the default, and a trailing slash is removed so the
    // path doesn't get a double slash.
    String base = StringUtils.removeEnd(StringUtils.defaultIfBlank(RebelConf.getProperty(SERVICES_URL_PROPERTY), DEFAULT_SERVICES_URL), "/");
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/support/upload")).timeout(Duration.ofMinutes(10))
        .header("Content-Type", "application/zip").POST(HttpRequest.BodyPublishers.ofFile(zip.toPath())).build();
    // Sent asynchronously so this thread can keep polling the cancel flag; the connection must
    // open within 10 s, and the whole request may take up to 10 minutes.
    CompletableFuture<HttpResponse<String>> future = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
        .sendAsync(request, HttpResponse.BodyHandlers.ofString());
    while (true) {
      try {
        // The 200 ms wait is only the polling interval; its TimeoutException means the upload is
        // still running.
        return future.get(200, TimeUnit.MILLISECONDS).statusCode();
      } catch (TimeoutException e) {
        if (cancelled()) {
          future.cancel(true);
          return null;
        }
      } catch (ExecutionException e) {
        // The cause is unwrapped so the ERROR message and the thrown exception show the real
        // error, such as an I/O or timeout failure.
        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
    }
  }
}
