package org.zeroturnaround.javarebel.reporting.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

/**
 * One usage report: its type, the licence it was made under (may be null) and its fields in the
 * order they were added.
 */
public class ReportMessage {

  private final MessageType type;
  private final Licensing.SDKLicenseInfo licenseInfo;
  private final Map<String, Object> data = new LinkedHashMap<String, Object>();

  public ReportMessage(MessageType type, Licensing.SDKLicenseInfo licenseInfo) {
    this.type = type;
    this.licenseInfo = licenseInfo;
  }

  public ReportMessage add(String key, Object value) {
    data.put(key, value);
    return this;
  }

  public ReportMessage addIfNotNull(String key, Object value) {
    return value == null ? this : add(key, value);
  }

  public MessageType getType() {
    return type;
  }

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return licenseInfo;
  }

  public Map<String, Object> getData() {
    return data;
  }
}
