package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the data of the last lease in the metadata folder, so an offline seat survives restarts.
 * load returns only offline leases.
 */
final class OfflineTokenStore {

  private static File file() {
    return new File(RebelFileLayout.getPreferredMetaDataDir(), "license-server-lease.token");
  }

  static void store(String leaseData) {
    try {
      file().getParentFile().mkdirs();
      Files.write(file().toPath(), leaseData.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException("Unable to store the lease token: " + e.getMessage(), e);
    }
  }

  /**
   * Null when there is no token, it can't be read, or it holds an online lease.
   */
  static Lease load() {
    try {
      if (!file().isFile()) {
        return null;
      }
      Lease lease = Lease.fromLeaseData(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
      return lease.isOffline() ? lease : null;
    } catch (Exception e) {
      return null;
    }
  }

  static void delete() {
    file().delete();
  }
}
