package org.zeroturnaround.javarebel;

/**
 * Licence sources as Licensing.SDKLicenseInfo.getLicenseSource reports them.
 */
public interface LicenseSource {

  /** A License Server seat. */
  int SERVER = Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2;
}
