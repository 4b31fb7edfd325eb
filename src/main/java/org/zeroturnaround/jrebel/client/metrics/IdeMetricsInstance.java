/*
 * Sends caller-built usage reports, and checks consent twice: on the calling thread before
 * queueing, and again just before posting. On the shared scheduler it gathers the last licence
 * from Watcher plus user and IDE metadata, builds the message, and passes it through the
 * interceptor chain, whose last link posts it. postForm is shared with NPSSender. Background
 * failures are only logged at debug level and the report is lost.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptorChain;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * The IDE's usage reporting. Reports go, form encoded, to the metrics service at
 * {rebel.services.url}/metrics, in the background, and only as far as MetricsConsent allows:
 * nothing without a recorded choice or with reporting disabled, no user data when anonymous.
 */
public class IdeMetricsInstance implements Metrics {

  private static final Log log = Log.getInstance(IdeMetricsInstance.class);

  /** Base URL of the vendor services (metrics, NPS); a system property or jrebel.properties entry. */
  static final String SERVICES_URL_PROPERTY = "rebel.services.url";
  private static final String DEFAULT_SERVICES_URL = "https://services.vendor.example";

  private static final IdeMetricsInstance instance = new IdeMetricsInstance();

  public static IdeMetricsInstance getInstance() {
    return instance;
  }

  @Override
  public void sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors) {
    final MetricsConsent.State state = MetricsConsent.getState();
    // Both null (no choice yet) and NO_METRICS fall here, so nothing is queued before the user
    // chooses.
    if (state != MetricsConsent.State.PERSONAL_METRICS && state != MetricsConsent.State.ANONYMOUS_METRICS) {
      log.debug("Usage reporting not allowed ({}), message dropped", state);
      return;
    }
    SharedScheduler.getExecutor().execute(() -> {
      try {
        Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
        // Personal data needs both personal consent and a known licence; with no licence yet, the
        // uid and email are null even under personal consent.
        boolean personal = state == MetricsConsent.State.PERSONAL_METRICS && info != null;
        UserMetadata user = new UserMetadata(personal ? info.getUid() : null, personal ? info.getEMail() : null);
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        JRebelMetadata jrebel = new JRebelMetadata(settings.getIdeName(), settings.getIdeVersion(), settings.getIdePluginVersion());
        ReportMessage message = builder.build(info, user, jrebel);
        // An interceptor that does not pass the message on to the chain it is given stops it
        // there.
        chain(interceptors, 0, m -> post(m, user, jrebel)).send(message);
      } catch (Exception e) {
        log.debug("Failed to send usage report: {}", e.toString());
      }
    });
  }

  private static MessageInterceptorChain chain(List<MessageInterceptor> interceptors, int i, MessageInterceptorChain last) {
    // Builds the links recursively. With two interceptors, index 0 calls interceptor 0 with the
    // link for index 1, which calls interceptor 1 with last. An empty list yields last itself.
    return i == interceptors.size() ? last : m -> interceptors.get(i).send(m, chain(interceptors, i + 1, last));
  }

  private void post(ReportMessage message, UserMetadata user, JRebelMetadata jrebel) throws Exception {
    // Consent may have been withdrawn while the message waited.
    MetricsConsent.State state = MetricsConsent.getState();
    if (state != MetricsConsent.State.PERSONAL_METRICS && state != MetricsConsent.State.ANONYMOUS_METRICS) {
      return;
    }
    // Fields keep insertion order; message data goes in last, so a data key equal to a field above
    // overwrites it.
    Map<String, Object> form = new LinkedHashMap<String, Object>();
    form.put("type", message.getType());
    Licensing.SDKLicenseInfo info = message.getLicenseInfo();
    if (info != null) {
      form.put("license.type", info.getLicenseType());
      form.put("license.source", info.getLicenseSource());
    }
    // The current consent decides, so a switch to anonymous after the metadata was built still
    // leaves out uid and email.
    if (state == MetricsConsent.State.PERSONAL_METRICS) {
      form.put("user.uid", user.uid);
      form.put("user.email", user.email);
    }
    form.put("ide.name", jrebel.ideName);
    form.put("ide.version", jrebel.ideVersion);
    form.put("plugin.version", jrebel.pluginVersion);
    form.putAll(message.getData());
    int status = postForm("/metrics", form);
    // Any non-2xx status throws (404 / 100 = 4), so the background task logs a failure.
    if (status / 100 != 2) {
      throw new IOException("Metrics service answered " + status);
    }
    log.debug("Usage report {} sent", message.getType());
  }

  /**
   * Posts the non-null values form encoded to the given path of the services URL and returns the
   * HTTP status.
   */
  static int postForm(String path, Map<String, Object> form) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, Object> e : form.entrySet()) {
      // Null values are skipped entirely, and "&" goes only between pairs actually written.
      if (e.getValue() != null) {
        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
            .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
      }
    }
    String base = StringUtils.removeEnd(StringUtils.defaultIfBlank(RebelConf.getProperty(SERVICES_URL_PROPERTY), DEFAULT_SERVICES_URL), "/");
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(20))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
    // A new client is made per post, with 10 s to connect and 20 s for the request; the reply body
    // is discarded.
    HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }
}
