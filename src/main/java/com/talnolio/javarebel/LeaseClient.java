/*
 * Talks to a license server over HTTP for the agent. It can check the connection or license
 * status, acquire, refresh and delete leases, reserve a managed seat, poll activation state, send
 * redeploy statistics and report a reactivation. The constructor splits the configured server URL
 * into a root URL and a trailing token. It leaves the root null when the host cannot be parsed or
 * its last two domain labels match a fixed encoded list. Every request is built by createRequest,
 * which attaches the token, the installation GUID, the client time and a signature over the GUID
 * and that time. Failure replies from several calls become a user-facing text kept in the message
 * field, which getMessage returns.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.LicenseType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.http.conn.HttpHostConnectException;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public final class LeaseClient {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Preference keys under which requestLease persists details from the last successful lease reply
   * through storeProperty.
   */
  private static String GUID_KEY = "license-server-guid";
  private static String VERSION_KEY = "license-server-version";
  private static String ZERO_IDS_KEY = "license-server-zero-ids";

  /**
   * Sent as clientProtocolVersion with every request; the server's own protocol version is checked
   * separately by isProtocolSupported.
   */
  private static final String PROTOCOL_VERSION = "1.1";
  /**
   * Per-request timeout applied in createRequest, ten seconds.
   */
  private static final int TIMEOUT_MS = 10000;

  private final Http http;
  private final String token;
  /**
   * Null when the configured URL has no parseable host or its host is refused, in which case
   * isConfigured returns false.
   */
  private String serverRootUrl;
  /**
   * Only storeMessage assigns this field, on failure replies, so it keeps the text of the most
   * recent failure.
   */
  private String message; //This is the message returned from the server


  protected LeaseClient(ProxyProvider proxyProvider) {
    this.http = HttpProviderFactory.create(proxyProvider, JRebelSettings.getHttpSettings());
    String tmp = StringUtils.substringBeforeLast(StringUtils.stripEnd(JRebelSettings.getServerUrl(), "/"), "/");
    // The root is kept only if isHostAllowed accepts it; otherwise the client counts as
    // unconfigured.
    serverRootUrl = isHostAllowed(tmp) ? tmp : null;
    tmp = StringUtils.substringAfterLast(StringUtils.stripEnd(JRebelSettings.getServerUrl(), "/"), "/");
    token = tmp;
    LOG.info("Created new LicenseServer client (" + this + ")");
  }

  /**
   * Returns false when no host can be extracted. It also returns false when the host's last two
   * dot-separated labels equal any decoded entry of the list, and in that case it first stores the
   * current time under a preference key. A single-label host such as localhost skips the list
   * check and is accepted.
   */
  private static boolean isHostAllowed(String LSServerUrl) {
    String host = extractHost(LSServerUrl);
    if (host == null) {
      return false;
    }
    String[] hostParts = host.split("\\.");
    if (hostParts.length > 1) {
      // Takes the last two labels, so a.b.example.com gives example.com and any subdomain of a
      // listed domain matches as well.
      String remoteServer = hostParts[hostParts.length - 2] + "." + hostParts[hostParts.length - 1];
      for (String s : new String[]{"bGFueXVzLmNvbQ==", "cWlueGkxOTkyLmNu"}) {
        // The entry is decoded with the platform default charset and compared as an exact string.
        if (new String(Base64.decodeBase64(s)).equals(remoteServer)) {
          storeProperty("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns null for a blank input or for any failure while converting to URI and URL, including a
   * relative URI with no scheme, which toURL rejects.
   */
  private static String extractHost(String LSServerUrl) {
    URI serverUri;
    URL serverUrl;
    String host = null;
    if (StringUtils.isBlank(LSServerUrl)) {
      return null;
    }
    try {
      serverUri = new URI(LSServerUrl);
      serverUrl = serverUri.toURL();
      host = serverUrl.getHost();
    } catch (Exception e) {
      return null;
    }
    return host;
  }

  /**
   * Posts to validate-connection and returns the parsed reply only when the HTTP status is 200,
   * the JSON status is SUCCESS and the server protocol is 1.0 or 1.1. Client-state codes are
   * thrown as the exception built by toActivationException. Other failures throw LicenseException,
   * prefixed with the stored server message when there is one.
   */
  public final ServerReply.ConnectionReply validateConnection() throws LicenseException {
    LOG.info("doValidateConnection to {} ..", serverRootUrl);
    Request req = createRequest(ApiConstants.VALIDATE_CONNECTION_PATH, serverRootUrl);
    try {
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);
      if (response.statusCode != 200) {
        String errMsg = "License Server connection failed. HTTP error " + response.statusCode;
        LOG.warn(errMsg);
        throw new LicenseException(errMsg);
      }
      ServerReply.ConnectionReply reply = new ServerReply.ConnectionReply(response.body);
      // Client-state codes are checked first, so they neither count as a generic failure nor
      // overwrite message.
      if (!"SUCCESS".equals(reply.jsonStatusCode)) {
        if (isClientStateCode(reply.jsonStatusCode)) {
          throw toActivationException(reply.jsonStatusCode);
        }
        // Save the message
        storeMessage(reply);
        // storeMessage runs before the message check below, so errMsg can carry the server text.
        warnWithMessage(reply);
        String errMsg = "License Server connection failed.";
        LOG.warn(errMsg + " Server result code: " + reply.jsonStatusCode);
        if (message != null) {
          errMsg = message + " " + errMsg;
        }
        throw new LicenseException(errMsg);
      }
      // This protocol check runs only after a SUCCESS status; an unsupported version logs a
      // banner, tries an IDE popup and then fails.
      if (!isProtocolSupported(reply.serverProtocolVersion)) {
        warnServerTooOld();
        notifyServerTooOld();
        throw new LicenseException("License Server 3 or newer required.");
      }
      LOG.debug("License Server connection valid.");
      return reply;
    } catch (LicenseException e) {
      throw e;
    } catch (Exception e) {
      String msg = "License Server connection failed.";
      LOG.warn(msg + " " + Throwables.describe(e));
      throw new LicenseException(msg, e);
    }
  }

  /**
   * Handles a 200 reply like validateConnection but does not check the protocol version. A 404
   * means the server lacks the license-status endpoint, so the method falls back to
   * validateConnection, which builds and sends a fresh request.
   */
  public final ServerReply.ConnectionReply getLicenseStatus() throws LicenseException {
    LOG.info("doGetLicenseStatus to {} ..", serverRootUrl);
    Request req = createRequest(ApiConstants.LICENSE_STATUS_PATH, serverRootUrl);
    try {
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);
      if (response.statusCode == 200) {
        ServerReply.ConnectionReply reply = new ServerReply.ConnectionReply(response.body);
        if ("SUCCESS".equals(reply.jsonStatusCode)) {
          LOG.debug("License Server connection valid.");
          return reply;
        } else {
          if (isClientStateCode(reply.jsonStatusCode)) {
            throw toActivationException(reply.jsonStatusCode);
          }
          // Save the message
          storeMessage(reply);
          warnWithMessage(reply);
          String errMsg = "License Server connection failed.";
          LOG.warn(errMsg + " Server result code: " + reply.jsonStatusCode);
          if (message != null) {
            errMsg = message + " " + errMsg;
          }
          throw new LicenseException(errMsg);
        }
      } else if (response.statusCode == 404) {
        LOG.debug("API method missing in LS. Fallback to validate-connection");
        return validateConnection();
      } else {
        String errMsg = "License Server connection failed. HTTP error " + response.statusCode;
        LOG.warn(errMsg);
        throw new LicenseException(errMsg);
      }
    } catch (LicenseException e) {
      throw e;
    } catch (Exception e) {
      String msg = "License Server connection failed.";
      LOG.warn(msg + Throwables.describe(e));
      throw new LicenseException(msg, e);
    }
  }

  /**
   * Lists the status codes that describe the client's activation state rather than a plain
   * failure. It must stay in step with toActivationException, which throws a RuntimeException for
   * any code it does not map.
   */
  private static boolean isClientStateCode(String jsonStatusCode) {
    return "REBEL_CLIENT_CONFIRMED".equals(jsonStatusCode)
      || "REBEL_CLIENT_PENDING".equals(jsonStatusCode)
      || "REBEL_CLIENT_TIMED_OUT".equals(jsonStatusCode)
      || "CONFIRMATION_EMAIL_FAILED".equals(jsonStatusCode)
      || "REBEL_CLIENT_ACTIVATED".equals(jsonStatusCode)
      || "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(jsonStatusCode);
  }

  /**
   * Maps each client-state code to a numeric state plus the text from ServerMessages; for example
   * REBEL_CLIENT_PENDING gives 12 and SEAT_RESERVED_LESS_THAN_A_HOUR_AGO gives 22. The values 12
   * to 16 are the same ones getPendingStatus returns.
   */
  private static Licensing.ActivationException toActivationException(String jsonStatusCode) {
    if ("REBEL_CLIENT_CONFIRMED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(13, null, ServerMessages.messageFor(jsonStatusCode));
    } else if ("REBEL_CLIENT_PENDING".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(12, null, ServerMessages.messageFor(jsonStatusCode));
    } else if ("REBEL_CLIENT_TIMED_OUT".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(14, null, ServerMessages.messageFor(jsonStatusCode));
    } else if ("CONFIRMATION_EMAIL_FAILED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(15, null, ServerMessages.messageFor(jsonStatusCode));
    } else if ("REBEL_CLIENT_ACTIVATED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(16, null, ServerMessages.messageFor(jsonStatusCode));
    } else if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(22, null, ServerMessages.messageFor(jsonStatusCode));
    }
    throw new RuntimeException("Unmapped LS status code " + jsonStatusCode);
  }

  /**
   * Uses the configured root and, like requestLease, yields null on any failure instead of
   * throwing.
   */
  final Lease acquireLease(int offlineDays) {
    Lease lease = requestLease(serverRootUrl, offlineDays);
    return lease;
  }

  /**
   * Posts to the leases path with client randomness. For offlineDays of zero or more it also asks
   * for an offline lease of that many days. A lease is returned only on HTTP 200 with SUCCESS and
   * an accepted protocol, and only if the built Lease passes both its signature and validity
   * checks. Every other outcome, exceptions included, is logged and yields null.
   */
  private Lease requestLease(String LSServerUrl, int offlineDays) {
    LOG.info("doAcquireLease to {} ..", LSServerUrl);
    try {
      Request req = createRequest(ApiConstants.LEASES_PATH, LSServerUrl);
      // a negative offlineDays requests an online lease
      if (offlineDays >= 0) {
        req.param(ApiConstants.OFFLINE_PARAM, Boolean.TRUE.toString());
        req.param(ApiConstants.OFFLINE_DAYS_PARAM, String.valueOf(offlineDays));
      }
      // Eight random bytes are encoded once; the same string is sent to the server and later
      // handed to Lease.create alongside the server's decoded randomness.
      String randomness = RandomEncoder.encode(RandomEncoder.randomBytes(8));
      req.param(ApiConstants.RANDOMNESS_PARAM, randomness);
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);

      if (response.statusCode == 200) {
        ServerReply.LeaseReply reply = new ServerReply.LeaseReply(response.body);
        if ("SUCCESS".equals(reply.jsonStatusCode)) {
          if (isProtocolSupported(reply.serverProtocolVersion)) {
            byte[] serverRandomnessBytes = RandomEncoder.decode(reply.serverRandomness);
            Integer licenseType;
            // A reply without licenseType is treated as a floating license.
            if (reply.licenseType != null) {
              licenseType = reply.licenseType.intValue();
            } else {
              licenseType = LicenseType.LS_FLOATING.getCode().intValue();
            }
            LOG.info("License registered to {}. License type: {}, LS version: {}, LS guid: {}", reply.serverOwner, LicenseType.fromCode(licenseType), reply.serverVersion, reply.serverGuid);
            // Server details are persisted only after a successful reply. storeProperty skips null
            // or empty values, so a missing field leaves the earlier stored value in place.
            storeProperty(GUID_KEY, reply.serverGuid);
            storeProperty(VERSION_KEY, reply.serverVersion);
            // Zero ids are joined with commas, so [a, b] is stored as a,b; StringUtils.join
            // returns null for a null array, and then nothing is written.
            storeProperty(ZERO_IDS_KEY, StringUtils.join(reply.zeroIds, ","));
            LOG.debug("License orderId {}, zero-ids: {}", reply.orderId, reply.zeroIds);
            Lease lease;
            // Offline leases are built with the server signature and end time; online leases are
            // built without them.
            if (offlineDays >= 0) {
              lease = Lease.create(reply.id, randomness, reply.validFrom, serverRandomnessBytes, reply.serverOwner, licenseType, reply.orderId, reply.signature, reply.validUntil);
            } else {
              lease = Lease.create(reply.id, randomness, reply.validFrom, serverRandomnessBytes, reply.serverOwner, licenseType, reply.orderId);
            }
            // Both checks must pass; a lease failing either is dropped and null is returned.
            if (lease.hasValidSignature() && lease.isWithinValidity()) {
              return lease;
            } else {
              LOG.error("Server signature validation failed!");
              return null;
            }
          }
          warnServerTooOld();
          notifyServerTooOld();
          return null;
        }
        // Unlike the connection checks, client-state codes get no special handling here; any
        // non-SUCCESS reply is logged, stored in message and yields null.
        warnWithMessage(reply);
        storeMessage(reply);
        return null;
      }
      LOG.warnEcho("FAILED to acquire lease from License Server at URL " + LSServerUrl + ". HTTP response status code was " + response.statusCode + ".");
      return null;

    } catch (HttpHostConnectException e) {
      LOG.warn("Unable to connect to LS! Connection attempt ended in HttpHostConnectException with message: " + e.toString());
      return null;
    } catch (Exception e) {
      LOG.error(e);
      return null;
    }
  }

  /**
   * Writes into the preferences kept in the preferred metadata directory and ignores null or empty
   * values, so they never replace a stored one.
   */
  private static void storeProperty(String key, String value) {
    if (value != null && !value.isEmpty()) {
      PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(key, value);
    }
  }

  /**
   * Removes the stored value of key.
   */
  static void storeProperty(String key) {
    // Unlike the two-argument overload, this always writes null.
    PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(key, null);
  }

  /**
   * Prints the too-old banner through warnEcho; it is paired with notifyServerTooOld wherever a
   * server protocol is rejected.
   */
  private static void warnServerTooOld() {
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
    LOG.warnEcho("License Server 3 or newer required.");
    LOG.warnEcho("JRebel {} does not support this License Server version.", RebelConf.getRebelVersion());
    LOG.warnEcho("Contact your administrator to upgrade to License Server 3.");
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
  }

  /**
   * A best-effort IDE popup; any exception while getting the notifier or notifying is swallowed,
   * so the license flow continues.
   */
  private static void notifyServerTooOld() {
    try {
      IDENotifications notifications = IDENotificationsFactory.getInstance();
      String title = "License Server 3 or newer required";
      String msg = "JRebel " + RebelConf.getRebelVersion() + " does not support this License Server version.\n" + "Contact your administrator to upgrade to License Server 3.";
      IDENotifications.IDENotificationLevel level = IDENotifications.IDENotificationLevel.ERROR;
      notifications.notify(title, msg, level, IDENotifications.IDENotificationType.LICENSE_SERVER);
    } catch (Exception e) {
      // Notifications failed, OK
    }
  }

  /**
   * Produces the same encoded eight-byte randomness that requestLease builds inline.
   */
  private static String generateRandomness() {
    String randomness = RandomEncoder.encode(RandomEncoder.randomBytes(8));
    return randomness;
  }

  /**
   * Synchronized, so calls on one client send reservations one at a time. Returns true only for
   * HTTP 200 with SUCCESS. A non-SUCCESS reply is logged but, unlike in the connection checks, not
   * kept in message.
   */
  public final synchronized boolean reserveManagedSeat() {
    LOG.info("doReserveManagedSeat to {} ..", serverRootUrl);
    Request req = createRequest("jrebel/leases-reserve-seat", serverRootUrl);
    try {
      logRequest(req);
      Response response = http.post(req);

      logResponse(response);
      if (response.statusCode == 200) {
        ServerReply reply = new ServerReply(response.body);
        if ("SUCCESS".equals(reply.jsonStatusCode)) {
          return true;
        } else {
          warnWithMessage(reply);
          return false;
        }
      } else {
        LOG.warn("Server ping failed! (HTTP status code was " + response.statusCode + ")");
        return false;
      }
    } catch (Exception e) {
      LOG.error("Following error during License Server ping: " + e.toString());
      return false;
    }
  }

  /**
   * Posts to the lease's own path and calls lease.refresh only when the reply is SUCCESS and
   * validUntil verifies against the returned signature. On every false return the lease is left
   * untouched.
   */
  final boolean updateLease(Lease lease) {
    LOG.info("updateLease to {} ..", serverRootUrl);
    try {
      Request req = createRequest(String.format(ApiConstants.LEASE_PATH_FORMAT, lease.getId().toString()), serverRootUrl);
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);
      if (response.statusCode == 200) {
        ServerReply reply = new ServerReply(response.body);
        if ("SUCCESS".equals(reply.jsonStatusCode)) {
          if (SignatureVerifier.verify(reply.validUntil, reply.signature)) {
            lease.refresh();
            return true;
          } else {
            LOG.warn("Signature validation failed!");
            return false;
          }
        } else {
          warnWithMessage(reply);
          return false;
        }
      } else {
        LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
        return false;
      }
    } catch (Exception e) {
      LOG.error("Following error during License Server lease update: " + e.toString());
      return false;
    }
  }

  /**
   * Reports one redeploy per call with its turnaround time as the duration. Only the HTTP status
   * is checked and the body is never parsed. ignoreErrors only silences logging; false is still
   * returned on failure.
   */
  final boolean submitStatistics(StatisticsCollector.RedeployStatisticsEvent stat, boolean ignoreErrors) {
    LOG.trace("submitStatistics to {} ..", serverRootUrl);
    try {
      Request req = createRequest("jrebel/statistics", serverRootUrl);
      req.param(ApiConstants.REDEPLOYS_PARAM, "1");
      req.param(ApiConstants.DURATION_PARAM, Integer.toString(stat.getTurnaroundTime()));
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);
      if (response.statusCode == 200) {
        return true;
      } else {
        if (!ignoreErrors) {
          LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
        }
        return false;
      }
    } catch (Exception e) {
      if (!ignoreErrors) {
        LOG.error("Unknown error when submitting statistics to License Server. " + "Error: " + e.toString());
      }
      return false;
    }
  }

  /**
   * Sends an HTTP DELETE for the lease id against the root. Any status other than 200 yields false
   * without a log line, while an exception is logged and also yields false.
   */
  final boolean deleteLease(Lease lease) {
    LOG.trace("deleteLease to {} ..", serverRootUrl);
    try {
      Request req = buildRequest(String.format(ApiConstants.LEASE_DELETE_PATH_FORMAT, lease.getId().toString()));
      logRequest(req);
      Response response = http.delete(req);
      logResponse(response);
      if (response.statusCode != 200) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      LOG.error("Unable to delete lease. Exception " + e.getClass().getName() + " : " + e.getMessage());
      return false;
    }
  }

  /**
   * Polls activation state with a GET to the client-state path followed by the URL-encoded
   * installation GUID, and maps the known codes to the numbers used by toActivationException.
   * Every other outcome (an unknown code, a non-200 status or an exception) logs a warning and
   * returns 12. An unknown code logs twice, once for the code and once with the HTTP status.
   */
  final int getPendingStatus() {
    LOG.info("getPendingStatus to {} ..", serverRootUrl);
    String url = "/api/rebel-client/state/";
    String guid = InstallationId.getGuid();
    try {
      // If encoding throws, the raw GUID assigned on the line above is used as is.
      guid = java.net.URLEncoder.encode(InstallationId.getGuid(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // ignore
    }
    url = url + guid;
    Request req = createRequest(url, serverRootUrl);
    try {
      logRequest(req);
      Response response = http.get(req);
      logResponse(response);
      if (response.statusCode == 200) {
        ServerReply reply = new ServerReply(response.body);
        LOG.debug("jsonStatusCode " + reply.jsonStatusCode);
        if ("REBEL_CLIENT_CONFIRMED".equals(reply.jsonStatusCode)) {
          return 13;
        } else if ("REBEL_CLIENT_PENDING".equals(reply.jsonStatusCode)) {
          return 12;
        } else if ("REBEL_CLIENT_TIMED_OUT".equals(reply.jsonStatusCode)) {
          return 14;
        } else if ("CONFIRMATION_EMAIL_FAILED".equals(reply.jsonStatusCode)) {
          return 15;
        } else if ("REBEL_CLIENT_ACTIVATED".equals(reply.jsonStatusCode)) {
          return 16;
        } else {
          String msg = "License Server communication failed with result code: " + reply.jsonStatusCode;
          LOG.warn(msg);
        }
      }
      String msg = "License Server connection failed. HTTP Status code was " + response.statusCode;
      LOG.warn(msg);
    } catch (Exception e) {
      String msg = "License Server connection failed with error: " + Throwables.describe(e);
      LOG.warn(msg);
    }
    return 12;
  }

  @Override
  public final String toString() {
    // Called by the constructor's log line.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("serverRootUrl", serverRootUrl).append("token", token).append("installationGuid", InstallationId.getGuid()).toString();
  }

  public final String getServerRootUrl() {
    return serverRootUrl;
  }

  /**
   * Shorthand for createRequest against the configured root.
   */
  private Request buildRequest(String url) {
    Request req = createRequest(url, this.serverRootUrl);
    return req;
  }

  /**
   * Builds a request to serverUrl, a slash and uri, with a ten-second timeout and the common
   * parameters. definedUserId is added only when it is non-empty.
   */
  private Request createRequest(String uri, String serverUrl) {
    Request req = new Request(serverUrl + "/" + uri);
    req.setTimeout(TIMEOUT_MS);
    Calendar cal = Calendar.getInstance();
    String clientTime = String.valueOf(cal.getTimeInMillis());
    req.param(ApiConstants.TOKEN_PARAM, this.token);
    req.param(ApiConstants.GUID_PARAM, InstallationId.getGuid());
    req.param(ApiConstants.CLIENT_TIME_PARAM, clientTime);
    req.param(ApiConstants.PROTOCOL_VERSION_PARAM, PROTOCOL_VERSION);
    req.param(ApiConstants.USERNAME_PARAM, RebelConf.getRebelUser());
    req.param(ApiConstants.REBEL_VERSION_PARAM, RebelConf.getRebelVersion());
    req.param(ApiConstants.PRODUCT_PARAM, "JRebel");
    String definedId = JRebelSettings.getDefinedUserId();
    if (StringUtils.isNotEmpty(definedId)) {
      req.param(ApiConstants.DEFINED_USER_ID_PARAM, definedId);
    }
    // The signature is computed from the same clientTime string sent as a parameter, so the two
    // always carry the same value.
    String signature = signString(clientTime);
    req.param(ApiConstants.SIGNATURE_PARAM, signature);
    return req;
  }

  /**
   * Signs the GUID, a semicolon and str; for example GUID g1 and time 1000 give g1;1000. The
   * signature bytes are then encoded with RandomEncoder, and getBytes uses the platform default
   * charset.
   */
  private static String signString(String str) {
    String s = InstallationId.getGuid() + ";" + str;
    LOG.trace("Signing the string: {}", s);
    return RandomEncoder.encode(Signer.sign(s.getBytes()));
  }

  /**
   * Logs the text ServerMessages gives for the reply's code and message, without storing it.
   */
  private static void warnWithMessage(ServerReply reply) {
    String msg = ServerMessages.messageFor(reply.jsonStatusCode, reply.message);
    LOG.warnEcho(msg);
  }

  /**
   * Keeps the same text that warnWithMessage logs, for getMessage and for the exception text in
   * the connection checks.
   */
  private void storeMessage(ServerReply reply) {
    String msg = ServerMessages.messageFor(reply.jsonStatusCode, reply.message);
    this.message = msg;
  }

  public final String getMessage() {
    return this.message;
  }

  /**
   * Accepts exactly 1.0 or 1.1; null or any other string, including a higher version, is rejected.
   */
  private static boolean isProtocolSupported(String protocolVersion) {
    if (protocolVersion != null && (protocolVersion.equals("1.0") || protocolVersion.equals("1.1"))) {
      LOG.debug("License Server protocol 1.0+.");
      return true;
    }
    return false;
  }

  private static void logRequest(Request req) throws MalformedURLException, UnsupportedEncodingException {
    // The full URL with its parameters is built on every call even when trace is off, and any
    // exception from that reaches the caller's catch block.
    LOG.trace("HTTP request that we're sending: {}", req.urlWithParams().toExternalForm());
  }

  private static void logResponse(Response resp) {
    LOG.trace("Server response received. Response body: {} ; status code: {}", resp.body, resp.statusCode);
  }

  /**
   * @return True if license server has been configured.
   */
  public final boolean isConfigured() {
    // Also false when isHostAllowed refused the host.
    return this.serverRootUrl != null;
  }

  /**
   * Notifies the LS that the seat has been reactivated, passing the previous guid.
   */
  public final void notifyReactivation(String oldGuid) {
    LOG.trace("onReactivate to {} ..", serverRootUrl);
    try {
      Request req = buildRequest(String.format(ApiConstants.ON_REACTIVATE_PATH));
      // Added on top of the common parameters, which already carry the current GUID.
      req.param(ApiConstants.OLD_GUID_PARAM, oldGuid);
      logRequest(req);
      Response response = http.post(req);
      logResponse(response);
      // A failure is only logged at debug level and never reported to the caller.
      if (response.statusCode != 200) {
        LOG.debug("Failed to notify LS about reactivation, server responded status code {}", response.statusCode);
      }
    } catch (Exception e) {
      LOG.warn("Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage());
    }
  }

  /**
   * Paths are relative to the server root, and the entries ending in FORMAT take the lease id
   * through String.format; the remaining names are keys passed to Request.param.
   */
  interface ApiConstants {
    String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";
    String LICENSE_STATUS_PATH = "jrebel/license-status";
    String LEASES_PATH = "jrebel/leases";
    String LEASE_PATH_FORMAT = "jrebel/leases/%s";
    String LEASES_RESERVE_SEAT_PATH = "jrebel/leases-reserve-seat";
    String LEASE_DELETE_PATH_FORMAT = "jrebel/leases/%s";
    String STATISTICS_PATH = "jrebel/statistics";
    String CLIENT_STATE_PATH = "/api/rebel-client/state";
    String ON_REACTIVATE_PATH = "/agent/on-reactivate";
    String USERNAME_PARAM = "username";
    String GUID_PARAM = "guid";
    String OLD_GUID_PARAM = "oldGuid";
    String CLIENT_TIME_PARAM = "clientTime";
    String TOKEN_PARAM = "token";
    String DURATION_PARAM = "duration";
    String REDEPLOYS_PARAM = "redeploys";
    String RANDOMNESS_PARAM = "randomness";
    String OFFLINE_PARAM = "offline";
    String OFFLINE_DAYS_PARAM = "offlineDays";
    String REBEL_VERSION_PARAM = "rebelVersion";
    String PROTOCOL_VERSION_PARAM = "clientProtocolVersion";
    String SIGNATURE_PARAM = "signature";
    String DEFINED_USER_ID_PARAM = "definedUserId";
    String PRODUCT_PARAM = "product";
  }
}
