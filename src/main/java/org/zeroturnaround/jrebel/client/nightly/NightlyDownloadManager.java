/*
 * Keeps one shared instance that tracks the newest nightly build and runs its download. Both
 * refresh and every download call lookup, which stores a checked answer in lastResponse; the
 * button helpers read that value and the downloading flag to decide what the UI may offer. A
 * download runs on the caller's thread and reports each state to a NightlySetupListener, which it
 * also polls for cancellation. It fetches into a temp file and unpacks the agent jar into a
 * per-version folder. The HTTP client and each request are built fresh per call from the
 * configured services URL.
 */
package org.zeroturnaround.jrebel.client.nightly;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.AgentSelection;

/**
 * Looks up the newest nightly agent build at {rebel.services.url}/nightly/latest (answered as
 * properties: version, file, size), downloads it from /nightly/download/{file} and unpacks the
 * agent jar (from a zip, or the jar itself) into nightly/{version} of the user's rebel folder.
 */
public class NightlyDownloadManager {

  private static final Log log = Log.getInstance(NightlyDownloadManager.class);

  /**
   * Read through RebelConf on every request, so a changed value applies from the next call; a
   * blank value falls back to the default.
   */
  static final String SERVICES_URL_PROPERTY = "rebel.services.url";
  private static final String DEFAULT_SERVICES_URL = "https://services.vendor.example";

  /**
   * The left value is whether the download button is enabled, the right value is its tooltip.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Could not get the nightly build info");
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "The nightly build is being downloaded");

  /**
   * States of the button that switches from a nightly agent back to the bundled release; a hidden
   * button is also never enabled.
   */
  public enum StableButtonState {
    NOT_VISIBLE(false, false), VISIBLE_DISABLED(true, false), VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    private StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }

  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  /**
   * Written only by lookup, after an answer passed its checks; volatile because lookups run on
   * threads other than the UI thread that reads it.
   */
  private volatile NightlyDto lastResponse;
  /**
   * Set for the length of doServerLookupWithUiListener and read by
   * canStartDownloadOrGetDisabledTooltip.
   */
  private volatile boolean downloading;

  public static NightlyDownloadManager getInstance() {
    return instance;
  }

  /**
   * The answer of the last successful lookup; null before one.
   */
  public NightlyDto getLastResponse() {
    return lastResponse;
  }

  /**
   * Looks the newest nightly up in the background.
   */
  public void refresh(final NightlyLookupListener listener) {
    // Each call starts a new daemon thread, so the listener is called on that thread and a slow
    // lookup does not keep the JVM alive.
    Thread t = new Thread(() -> {
      try {
        listener.gotResponse(lookup());
      } catch (Exception e) {
        log.info("Nightly build lookup failed: {}", e.toString());
        listener.gotError();
      }
    }, "nightly-lookup");
    t.setDaemon(true);
    t.start();
  }

  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(File externalAgent) {
    // Read once, so all checks below see the same answer even if a lookup finishes meanwhile.
    NightlyDto dto = lastResponse;
    // A running download takes precedence over a missing answer.
    if (downloading) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (dto == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    // Compares the version text of the external jar with the offered one, so equal strings disable
    // the button; a null or non-file jar skips this check.
    if (externalAgent != null && externalAgent.isFile() && dto.version.equals(new JRebelJar(externalAgent).getVersion().toString())) {
      return Pair.of(false, "The nightly build " + dto.version + " is already in use");
    }
    return Pair.of(true, "Download the nightly build " + dto.version + " and use it as the agent");
  }

  public String getNightlyButtonText(AgentSelection agentSelection) {
    return agentSelection == AgentSelection.EXTERNAL ? "Update to latest nightly build" : "Switch to nightly build";
  }

  public String getDownloadConfirmationTextForSwt(NightlyDto dto) {
    return "The nightly build " + dto.version + " (" + FileUtils.byteCountToDisplaySize(dto.size) + ") will be downloaded and used "
        + "as the agent instead of the bundled one.\nNightly builds are tested less than stable releases; you can switch back "
        + "to the bundled agent at any time.\n\nContinue?";
  }

  /**
   * Visible while the external agent is a nightly build, enabled once the bundled agent is a
   * release newer than it.
   */
  public StableButtonState getStableUpdateButtonState(File externalJRebelJar, File embeddedJar) {
    if (externalJRebelJar == null || !externalJRebelJar.isFile()) {
      return StableButtonState.NOT_VISIBLE;
    }
    Version nightly = new JRebelJar(externalJRebelJar).getVersion();
    // An external agent that is a release gets no switch-back button.
    if (!nightly.isSnapshot()) {
      return StableButtonState.NOT_VISIBLE;
    }
    // With no bundled jar the comparison uses Version.EMPTY.
    Version stable = embeddedJar == null ? Version.EMPTY : new JRebelJar(embeddedJar).getVersion();
    // Enabled only when the bundled version is not a snapshot and isAfter the nightly; otherwise
    // the button is shown disabled.
    return !stable.isSnapshot() && stable.isAfter(nightly) ? StableButtonState.VISIBLE_ENABLED : StableButtonState.VISIBLE_DISABLED;
  }

  /**
   * Looks up, downloads and unpacks the newest nightly, reporting each step; blocks until done and
   * returns the last state. Every run ends in COMPLETE, CANCELLED or ERROR.
   */
  public NightlyDownloadState doServerLookupWithUiListener(NightlySetupListener listener, AgentSelection agentSelection) {
    log.info("Nightly download started, agent selected: {}", agentSelection);
    // Set before the first listener call, so the button reports a download in progress as soon as
    // NEW is shown.
    downloading = true;
    // Declared outside the try so the finally can delete it on every outcome.
    File archive = null;
    try {
      listener.onStateChange(NightlyDownloadState.NEW);
      listener.onStateChange(NightlyDownloadState.CHECKING_LATEST_VERSION);
      // This also refreshes lastResponse.
      NightlyDto dto = lookup();
      // Cancellation is checked here and then once per buffer in download; extraction is not
      // interrupted.
      if (listener.isCancelled()) {
        return finish(listener, NightlyDownloadState.CANCELLED);
      }
      listener.onStateChange(NightlyDownloadState.DOWNLOADING);
      archive = File.createTempFile("nightly", ".download");
      if (!download(dto, archive, listener)) {
        return finish(listener, NightlyDownloadState.CANCELLED);
      }
      listener.onStateChange(NightlyDownloadState.EXTRACTING);
      // A failure here, such as a zip without a jar, is caught below and ends in ERROR.
      File agent = extract(archive, dto);
      log.info("Nightly build {} saved to {}", dto.version, agent);
      listener.onAgentReady(agent);
      return finish(listener, NightlyDownloadState.COMPLETE);
    } catch (Exception e) {
      log.error("Nightly download failed", e);
      return finish(listener, NightlyDownloadState.ERROR);
    } finally {
      // Reset again because finish is not reached when the listener throws first; the temp file
      // goes on success, cancel and error alike.
      downloading = false;
      if (archive != null) {
        archive.delete();
      }
    }
  }

  private NightlyDownloadState finish(NightlySetupListener listener, NightlyDownloadState state) {
    // Cleared before the final state is sent, so a listener reacting to it already sees that a new
    // download may start.
    downloading = false;
    listener.onStateChange(state);
    return state;
  }

  private NightlyDto lookup() throws IOException, InterruptedException {
    HttpResponse<String> response = client().send(request("/nightly/latest"), HttpResponse.BodyHandlers.ofString());
    // Only 200 is accepted; the client has already followed any redirect.
    if (response.statusCode() != 200) {
      throw new IOException("Nightly lookup answered " + response.statusCode());
    }
    Properties props = new Properties();
    // The body is properties text, e.g. lines version=7.1, file=agent.zip and size=1048576.
    props.load(new StringReader(response.body()));
    String version = props.getProperty("version");
    String file = props.getProperty("file");
    if (StringUtils.isBlank(version) || StringUtils.isBlank(file)) {
      throw new IOException("Nightly lookup gave no build");
    }
    // size is 0 when absent; a non-numeric value throws NumberFormatException, which callers
    // handle like any other failure.
    NightlyDto dto = new NightlyDto(version.trim(), file.trim(), Long.parseLong(props.getProperty("size", "0").trim()));
    lastResponse = dto;
    return dto;
  }

  /**
   * False when cancelled part way.
   */
  private boolean download(NightlyDto dto, File target, NightlySetupListener listener) throws IOException, InterruptedException {
    // URLEncoder writes a space as '+', so that is turned into %20, e.g. "agent build.zip" becomes
    // "agent%20build.zip"; a literal '+' was already encoded as %2B.
    HttpRequest request = request("/nightly/download/" + URLEncoder.encode(dto.file, StandardCharsets.UTF_8).replace("+", "%20"));
    HttpResponse<InputStream> response = client().send(request, HttpResponse.BodyHandlers.ofInputStream());
    // Both streams close on every path, including a bad status and a cancel.
    try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target.toPath())) {
      if (response.statusCode() != 200) {
        throw new IOException("Nightly download answered " + response.statusCode());
      }
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) {
        if (listener.isCancelled()) {
          // The partial file left behind is deleted by the caller's finally.
          return false;
        }
        out.write(buf, 0, n);
      }
    }
    return true;
  }

  /**
   * The jar itself, or the first jar in a zip, copied under nightly/{version}.
   */
  private File extract(File archive, NightlyDto dto) throws IOException {
    // Characters other than word characters, dots and dashes become '_', e.g. version "7.1 RC/2"
    // gives folder nightly/7.1_RC_2.
    File dir = new File(JRebelCommon.getUserHomeDir(), "nightly/" + dto.version.replaceAll("[^\\w.-]", "_"));
    Files.createDirectories(dir.toPath());
    // The choice rests on the file name from the lookup, not on the downloaded bytes.
    if (dto.file.endsWith(".jar")) {
      File agent = new File(dir, new File(dto.file).getName());
      Files.copy(archive.toPath(), agent.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return agent;
    }
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (!entry.isDirectory() && entry.getName().endsWith(".jar")) {
          // Only the last part of the entry name is kept, so a jar in a subfolder lands directly
          // in dir; the first jar found is used and the rest are ignored.
          File agent = new File(dir, new File(entry.getName()).getName());
          // Copies just the current entry's bytes from the zip stream.
          Files.copy(zip, agent.toPath(), StandardCopyOption.REPLACE_EXISTING);
          return agent;
        }
      }
    }
    throw new IOException("No agent jar in " + dto.file);
  }

  private static HttpClient client() {
    // Connect timeout of 10 seconds; Redirect.NORMAL follows redirects except from HTTPS to HTTP.
    return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  private static HttpRequest request(String path) {
    // One trailing '/' is removed so it does not double up with paths that start with '/', e.g. a
    // base ending "svc/" plus "/nightly/latest" gives "svc/nightly/latest".
    String base = StringUtils.removeEnd(StringUtils.defaultIfBlank(RebelConf.getProperty(SERVICES_URL_PROPERTY), DEFAULT_SERVICES_URL), "/");
    // Each request gets a 5 minute timeout.
    return HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofMinutes(5)).GET().build();
  }
}
