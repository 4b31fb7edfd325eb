package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * Sends a module's queued file changes to each of its servers. Every operation is one HTTP POST
 * to {server URL}/rebel-remote/{op}?module=..&path=.. (op from OpType); an upload carries the
 * file content as body. The info answer holds the server's deployment id: a new one means the
 * server started afresh, so the hash cache is dropped and files are sent again. Files whose
 * content hash is unchanged since the last upload to the same server and module are skipped.
 */
public class SyncOperation {

  private static final ConsoleLog console = ConsoleLog.getInstance(SyncOperation.class);

  public interface Listener {
    void finished();
  }

  private final BaseRemoteModule module;
  private final SyncOperationSettings settings;

  SyncOperation(BaseRemoteModule module, SyncOperationSettings settings) {
    this.module = module;
    this.settings = settings;
  }

  void run() {
    List<Object[]> files = module.takeFilesForSync();
    Configuration conf;
    try {
      conf = module.getConf();
    } catch (RuntimeException e) {
      conf = null;
    }
    if (conf == null) {
      console.error("Cannot synchronize {}: rebel.xml or rebel-remote.xml has errors, see the Problems view.", module.getName());
      // The changes stay queued for the synchronization after the configuration is fixed.
      for (Object[] item : files) {
        module.addFilesForSync((Source) item[0], (OpType) item[1]);
      }
      return;
    }
    for (RemoteServerConfiguration server : module.getRemoteServersForSync()) {
      syncTo(server, conf, files);
    }
  }

  private void syncTo(RemoteServerConfiguration server, Configuration conf, List<Object[]> files) {
    URI url = server.getUrl();
    if (url == null) {
      console.error("Remote server {} has no URL, {} not synchronized.", server.getNameOrUrl(), module.getName());
      return;
    }
    console.info("{} synchronization of {} to {} started.", settings.isManualSync() ? "Manual" : "Automatic", module.getName(), server.getNameOrUrl());
    long start = System.currentTimeMillis();
    int uploaded = 0;
    int deleted = 0;
    String moduleId = conf.getModuleId();
    Map<String, String> headers = module.getAdditionalHeaders();
    try {
      String deploymentId = info(server, headers, moduleId).getProperty("deploymentId");
      // The record of files sent is kept per server and module, so a new module id gets a full sync.
      URI key = new URI(url.getScheme(), url.getSchemeSpecificPart(), moduleId);
      Map<String, String> hashes = module.getHashCache(key);
      if (deploymentId == null || !deploymentId.equals(module.getDeploymentId(key))) {
        hashes.clear();
        module.setDeploymentId(deploymentId, key);
      }
      List<Object[]> work = new ArrayList<Object[]>(files);
      if (module.getDeleteFilesOnSync()) {
        // Files sent before that are no longer in the workspace are removed from the server too.
        for (String path : new ArrayList<String>(hashes.keySet())) {
          if (!new File(path).exists()) {
            work.add(new Object[] {new FileSource(null, new File(path)), OpType.fileDeleted});
          }
        }
      }
      for (Object[] item : work) {
        Source source = (Source) item[0];
        RebelFile file = conf.toRebelFile(source);
        if (file == null) {
          continue;
        }
        if (item[1] == OpType.fileDeleted || !source.exists()) {
          request(server, headers, OpType.fileDeleted, moduleId, file.getRemotePath(), null);
          hashes.remove(source.getPath());
          deleted++;
          console.debug("Deleted {}", file.getRemotePath());
        } else {
          byte[] content;
          try (InputStream in = source.getInputStream()) {
            content = IOUtils.toByteArray(in);
          }
          String hash = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(content));
          if (!hash.equals(hashes.get(source.getPath()))) {
            request(server, headers, OpType.fileModified, moduleId, file.getRemotePath(), content);
            hashes.put(source.getPath(), hash);
            uploaded++;
            console.debug("Uploaded {}", file.getRemotePath());
          }
        }
      }
      server.setStatus(RemoteServerConfiguration.Status.CONNECTED);
      console.info("Synchronized {} to {}: {} files uploaded, {} deleted in {} ms.", module.getName(), server.getNameOrUrl(), uploaded, deleted,
          System.currentTimeMillis() - start);
    } catch (Exception e) {
      server.setStatus(RemoteServerConfiguration.Status.FAILED);
      // The changes stay queued for the next synchronization.
      for (Object[] item : files) {
        module.addFilesForSync((Source) item[0], (OpType) item[1]);
      }
      console.error("Synchronization of {} to {} failed: {}", module.getName(), server.getNameOrUrl(), InfoRequestUtil.describe(e));
    }
  }

  /**
   * The server's info answer (lines of key=value).
   */
  public static Properties info(RemoteServerConfiguration server, Map<String, String> headers, String moduleId) throws IOException {
    Properties p = new Properties();
    p.load(new StringReader(request(server, headers, OpType.info, moduleId, null, null)));
    return p;
  }

  /**
   * With server authentication the request is signed: HMAC-SHA256 with the server password over
   * op, module, path and the body's SHA-256, each on its own line, hex in X-Rebel-Signature.
   */
  private static String request(RemoteServerConfiguration server, Map<String, String> headers, OpType op, String moduleId, String path,
      byte[] body) throws IOException {
    String base = server.getUrl().toString();
    String query = (moduleId == null ? "" : "?module=" + URLEncoder.encode(moduleId, "UTF-8"))
        + (path == null ? "" : "&path=" + URLEncoder.encode(path, "UTF-8"));
    HttpURLConnection c = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + "rebel-remote/" + op + query).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(30000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    if (headers != null) {
      headers.forEach(c::setRequestProperty);
    }
    byte[] payload = body == null ? new byte[0] : body;
    if (server.isUseHttpBasicAuthentication()) {
      String credentials = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    if (server.isUseServerAuthentication()) {
      try {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(String.valueOf(server.getServerAuthenticationPassword()).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = op + "\n" + moduleId + "\n" + (path == null ? "" : path) + "\n"
            + Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(payload));
        c.setRequestProperty("X-Rebel-Signature", Hex.encodeHexString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
      } catch (Exception e) {
        throw new IOException("Cannot sign request", e);
      }
    }
    try (OutputStream out = c.getOutputStream()) {
      out.write(payload);
    }
    int code = c.getResponseCode();
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    String answer = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    if (code == 401 || code == 403) {
      throw new IOException("Authentication failed (HTTP " + code + ")");
    }
    if (code != 200) {
      throw new IOException("HTTP " + code + " from " + base + (answer.isEmpty() ? "" : ": " + answer.trim()));
    }
    return answer;
  }
}
