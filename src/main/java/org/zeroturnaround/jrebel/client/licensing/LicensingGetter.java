package org.zeroturnaround.jrebel.client.licensing;

/**
 * Hands out the licensing engine to use.
 */
public interface LicensingGetter {
  JRebelLicensing getLicensing2();
}
