/*
 * Caches whether JRebel's embedded licensing reports a valid license, through a lazily created
 * singleton. hasLicense queries synchronously when nothing is cached or the cache is over two
 * hours old. When the cache is over two minutes old, it refreshes in a background daemon thread
 * and meanwhile returns the cached value.
 */
package org.zeroturnaround.eclipse.util;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicenseStatusProvider {
  private long lastUpdate = 0;
  private long expire = 120 * 1000;
  private long longExpire = 120 * 60 * 1000;
  private boolean available = false;
  private Licensing.SDKLicenseInfo latestLicenseInfo;

  private static final Log log = Log.getInstance(LicenseStatusProvider.class);
  private static LicenseStatusProvider instance;

  private void updateLicenseStatus(LicensingStatus status) {
    lastUpdate = System.currentTimeMillis();
    available = status.isValid();
    latestLicenseInfo = status.license;
  }

  // Cached status: refreshed in the background once stale, synchronously once fully expired
  public synchronized boolean hasLicense() {
    // Example with the last update at time 0: a call at three minutes starts a background refresh
    // and returns the old value, while a call at three hours blocks on a fresh query.
    if (lastUpdate != 0 && System.currentTimeMillis() <= lastUpdate + longExpire) {
      if (System.currentTimeMillis() > lastUpdate + expire) {
        // The timestamp moves forward before the thread starts, so calls during the next two
        // minutes spawn no further threads.
        lastUpdate = System.currentTimeMillis();
        log.info("update asynchronously");
        Thread t = new Thread(new Runnable() {
          public void run() {
            updateLicenseStatus(JRebel.getEmbeddedLicensing().getLicensingStatus());
          }
        });
        t.setDaemon(true);
        t.start();
      }
    } else {
      lastUpdate = System.currentTimeMillis();
      log.info("update synchronously");
      updateLicenseStatus(JRebel.getEmbeddedLicensing().getLicensingStatus());
    }
    return available;
  }
  
  public synchronized Licensing.SDKLicenseInfo getLatestLicenseInfo() {
    // The same refresh rules apply, so the returned info can be one refresh behind while a
    // background update runs.
    hasLicense();
    return latestLicenseInfo;
  }

  public static LicenseStatusProvider getInstance() {
    if (instance == null) {
      instance = new LicenseStatusProvider();
    }
    return instance;
  }

  private LicenseStatusProvider() {
    log.info("Creating new instance");
  }


}
