package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A seat lease from the License Server. An online lease is proven by the server's randomness,
 * which must be its signature of the client randomness; an offline lease carries a signature of
 * its validUntil. Either proof must verify against PublicKeys before the lease counts.
 */
public final class Lease {

  private final Long id;
  private final String randomness;
  private final long validFrom;
  private final byte[] serverRandomness;
  private final String owner;
  private final Integer licenseType;
  private final String orderId;
  private final String signature;
  private final Long validUntil;
  private volatile Calendar lastRefreshed = Calendar.getInstance();

  private Lease(Long id, String randomness, long validFrom, byte[] serverRandomness, String owner, Integer licenseType, String orderId, String signature, Long validUntil) {
    this.id = id;
    this.randomness = randomness;
    this.validFrom = validFrom;
    this.serverRandomness = serverRandomness;
    this.owner = owner;
    this.licenseType = licenseType;
    this.orderId = orderId;
    this.signature = signature;
    this.validUntil = validUntil;
  }

  /**
   * An online lease. validFrom is in epoch milliseconds; a missing one means now.
   */
  static Lease create(Long id, String randomness, String validFrom, byte[] serverRandomness, String owner, Integer licenseType, String orderId) {
    return create(id, randomness, validFrom, serverRandomness, owner, licenseType, orderId, null, null);
  }

  /**
   * An offline lease when signature is given: valid until validUntil (epoch milliseconds).
   */
  static Lease create(Long id, String randomness, String validFrom, byte[] serverRandomness, String owner, Integer licenseType, String orderId, String signature, String validUntil) {
    return new Lease(id, randomness, validFrom == null ? System.currentTimeMillis() : Long.parseLong(validFrom), serverRandomness, owner, licenseType, orderId,
        signature, validUntil == null ? null : Long.valueOf(validUntil));
  }

  boolean hasValidSignature() {
    if (isOffline()) {
      return validUntil != null && SignatureVerifier.verify(String.valueOf(validUntil), signature);
    }
    return randomness != null && SignatureVerifier.verify(randomness.getBytes(StandardCharsets.UTF_8), serverRandomness);
  }

  boolean isWithinValidity() {
    long now = System.currentTimeMillis();
    return validFrom <= now && (validUntil == null || now < validUntil);
  }

  public boolean isValid() {
    return hasValidSignature() && isWithinValidity();
  }

  public boolean isOffline() {
    return signature != null;
  }

  public Long getId() {
    return id;
  }

  String getOwner() {
    return owner;
  }

  Integer getLicenseType() {
    return licenseType;
  }

  String getOrderId() {
    return orderId;
  }

  long getValidFrom() {
    return validFrom;
  }

  /**
   * Null for an online lease, which has no end of its own.
   */
  Date getValidTo() {
    return validUntil == null ? null : new Date(validUntil);
  }

  /**
   * Records that the server has just extended this lease.
   */
  void refresh() {
    lastRefreshed = Calendar.getInstance();
  }

  void storeOffline() {
    OfflineTokenStore.store(getLeaseData());
  }

  static Lease loadOffline() {
    return OfflineTokenStore.load();
  }

  /**
   * The lease as properties text, read back by fromLeaseData.
   */
  String getLeaseData() {
    Properties p = new Properties();
    put(p, "id", id);
    put(p, "randomness", randomness);
    put(p, "validFrom", validFrom);
    put(p, "serverRandomness", serverRandomness == null ? null : RandomEncoder.encode(serverRandomness));
    put(p, "owner", owner);
    put(p, "licenseType", licenseType);
    put(p, "orderId", orderId);
    put(p, "signature", signature);
    put(p, "validUntil", validUntil);
    StringWriter out = new StringWriter();
    try {
      p.store(out, null);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toString();
  }

  private static void put(Properties p, String key, Object value) {
    if (value != null) {
      p.setProperty(key, value.toString());
    }
  }

  static Lease fromLeaseData(String data) throws IOException {
    Properties p = new Properties();
    p.load(new StringReader(data));
    String id = p.getProperty("id");
    String type = p.getProperty("licenseType");
    return create(id == null ? null : Long.valueOf(id), p.getProperty("randomness"), p.getProperty("validFrom"), RandomEncoder.decode(p.getProperty("serverRandomness")),
        p.getProperty("owner"), type == null ? null : Integer.valueOf(type), p.getProperty("orderId"), p.getProperty("signature"), p.getProperty("validUntil"));
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("id", id).append("offline", isOffline()).append("owner", owner).append("licenseType", licenseType)
        .append("validFrom", new Date(validFrom)).append("validTo", getValidTo()).append("lastRefreshed", DateFormatter.format(lastRefreshed)).toString();
  }
}
