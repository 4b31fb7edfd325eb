/*
 * Adapts a License Server Lease to the agent's licence interface, with the location LeaseFactory
 * gives it. createEmpty makes one without a lease, which reports no source, unlicensed type and
 * null details. Validity needs activate to have been called, no error from setError, and a lease
 * whose own isValid holds. Email and guid come from settings and the installation id, not from the
 * lease.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Properties;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The licence a License Server lease grants. It is valid only once activated, without an error,
 * and while its lease is valid (signature verified and within its dates).
 */
public final class License implements Licensing.SDKLicenseInfo {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so a deserialized licence has a null lease and then answers as an empty one.
   */
  private final transient Lease lease;
  private final URI location;
  private final Properties extras = new Properties();
  /**
   * Starts false, so a licence is never valid until activate runs.
   */
  private volatile boolean active;
  private volatile LicenseException error;

  License(Lease lease, URI location) {
    this.lease = lease;
    this.location = location;
  }

  static License createEmpty() {
    return new License(null, null);
  }

  public void activate() {
    active = true;
  }

  void setError(LicenseException error) {
    this.error = error;
  }

  /**
   * Null millis stay null; otherwise a Calendar in the default time zone at that instant.
   */
  private static Calendar calendar(Long millis) {
    if (millis == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    return cal;
  }

  public int getLicenseSource() {
    return lease == null ? LICENSE_SOURCE_NONE : LICENSE_SOURCE_LSERVER2;
  }

  public int getLicenseType() {
    return lease == null ? LICENSE_TYPE_UNLICENSED : LICENSE_TYPE_FLOATING;
  }

  public boolean isValid() {
    // Cheap flags come first; lease.isValid, which runs the RSA signature check, is reached only
    // when they pass.
    return active && error == null && lease != null && lease.isValid();
  }

  public Calendar getValidFrom() {
    return lease == null ? null : calendar(lease.getValidFrom());
  }

  public Calendar getValidUntil() {
    // An online lease has no validTo, so it reports no end date.
    return lease == null || lease.getValidTo() == null ? null : calendar(lease.getValidTo().getTime());
  }

  public String getLicenseeName() {
    return lease == null ? null : lease.getOwner();
  }

  public String getLicenseeOrganization() {
    return getLicenseeName();
  }

  public String getAdditionalInfo() {
    return null;
  }

  public String getEMail() {
    // Read from the stored user id on each call, so every licence shows the same email.
    return JRebelSettings.getDefinedUserId();
  }

  public boolean isOfflineLease() {
    return lease != null && lease.isOffline();
  }

  public URI getLicenseLocation() {
    return location;
  }

  public File getLicenseFile() {
    return null;
  }

  public String getErrorMessage() {
    return error == null ? null : error.getMessage();
  }

  public String getUid() {
    return lease == null ? null : String.valueOf(lease.getId());
  }

  public String getGuid() {
    return InstallationId.getGuid();
  }

  public String getOrderId() {
    return lease == null ? null : lease.getOrderId();
  }

  public int getLsTokenType() {
    // A lease without a licence type falls back to the unspecified token type.
    return lease == null || lease.getLicenseType() == null ? LS_TOKEN_TYPE_UNSPECIFIED : lease.getLicenseType();
  }

  public String getExtra(String key) {
    return extras.getProperty(key);
  }

  public void setExtra(String key, String value) {
    extras.setProperty(key, value);
  }
}
