package org.zeroturnaround.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Class implementing a common notation for versions, intended for comparing versions.
 * Class supports a normalized version representation in which numeric parts are zero-padded
 * so that versions can be compared as strings.
 */
public final class Version implements Comparable<Version>, Serializable {
  private static final long serialVersionUID = 1284660207086852710L;

  /**
   * Digit groups separated by dots, with an optional alphanumeric suffix that may start with '+',
   * e.g. "1.2.3", "1.2b" or "1.2+42".
   */
  private static final Pattern RELEASE_VERSION = Pattern.compile("^[\\d]+(\\.[\\d]+)*?(\\+?[\\da-zA-Z]+)?$");
  private static final Pattern SNAPSHOT_VERSION = Pattern.compile("^[\\d]+(\\.[\\d]+)*?(\\+?[\\da-zA-Z]+)?\\-SNAPSHOT$");

  /**
   * One digit run plus its trailing dot, if present.
   */
  private static final Pattern DIGIT_GROUP = Pattern.compile("([\\d]+\\.?)");

  public static final Version EMPTY = new Version(0,0,0);

  /** Version text without ignorable blanks from beginning and end. */
  private final String trimmedRawText;
  private final String fullVersionText;

  /** Full normalized version part without snapshot qualifier. */
  private final String normalizedVersionPart;
  private final boolean snapshot;

  /** Cache field */
  private transient long majorVersion = -1;
  /** Cache field */
  private transient long minorVersion = -1;
  /** Cache field */
  private transient long microVersion = -1;

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    majorVersion = -1;
    minorVersion = -1;
    microVersion = -1;
  }

  public Version(int major, int minor, int micro) {
    this(major, minor, micro, null);
  }

  /**
   * Extended constructor adding postfix to numeric version.
   *
   * @param postfix optional postfix appended to version after a '-'.
   *       So '2.3.5' with postfix 'test' gives '2.3.5-test'.
   */
  public Version(int major, int minor, int micro, String postfix) {
    // The joined text must pass the String constructor's format check. Of the postfixes, only
    // "SNAPSHOT" passes it.
    this(Integer.toString(major) + '.' + Integer.toString(minor) + '.' + Integer.toString(micro) + (postfix == null? "" : "-" + postfix));
  }

  public Version(String version) {
    // NB: trailing blanks are ignorable.
    trimmedRawText = version.trim();
    if (!isValidVersionFormat(trimmedRawText, true)) {
      throw new IllegalArgumentException("Illegal version format : " + version);
    }
    this.snapshot = trimmedRawText.toLowerCase(Locale.ENGLISH).endsWith("-snapshot");
    normalizedVersionPart = normalize(trimmedRawText, snapshot);
    // hashCode uses this text, which is built only from the two fields equals compares, so equal
    // versions hash alike.
    fullVersionText = normalizedVersionPart + (this.snapshot? "-SNAPSHOT" : "");
  }

  /** Check if this instance is the 0.0.0 EMPTY version handle. */
  public boolean isEmpty() {
    // This is an identity check: a separately built 0.0.0 is equal to EMPTY but is not empty.
    return EMPTY == this;
  }

  /** @return if this version is a snapshot, then SNAPSHOT, otherwise an empty string. */
  public String getQualifier() {
    return snapshot? "SNAPSHOT" : "";
  }

  public long getMajor() {
    // A negative value means not yet computed. Parsed digit groups are never negative.
    if (majorVersion < 0) {
      majorVersion = extractVersionpartForPosition(0);
    }
    return majorVersion;
  }

  public long getMinor() {
    if (minorVersion < 0) {
      minorVersion = extractVersionpartForPosition(1);
    }
    return minorVersion;
  }

  public long getMicro() {
    if (microVersion < 0) {
      microVersion = extractVersionpartForPosition(2);
    }
    return microVersion;
  }

  /**
   * Counts digit groups from 0. A missing group gives 0, so "1.2" has micro 0.
   */
  private long extractVersionpartForPosition(int position) {
    Matcher matcher = DIGIT_GROUP.matcher(trimmedRawText);
    long result = 0;
    while (matcher.find()) {
      if (position == 0) {
        String group = matcher.group(1);
        result = Long.parseLong(group.endsWith(".")? group.substring(0, group.length()-1) : group);
        break;
      }
      position--;
    }
    return result;
  }

  /**
   * @param version text. Numeric parts are left-padded with '0' up to 8 digits.
   * Other text is unchanged, except the snapshot postfix, which may be removed.
   */
  private static String normalize(String version, boolean removeSnapshotPostfix) {
    StringBuilder result = new StringBuilder();
    Matcher matcher = DIGIT_GROUP.matcher(version);
    int digitGroupEnd = 0;
    while (matcher.find()) {
      String group = matcher.group(1);
      digitGroupEnd = matcher.end();
      boolean pointDetected = group.endsWith(".");
      String normalizedNumber = Long.toString(Long.parseLong(pointDetected? group.substring(0, group.length()-1) : group));
      String zeros = "00000000";
      if (normalizedNumber.length() > zeros.length()) {
        throw new IllegalStateException("Detected too big numeric part of version: " + version);
      }
      result.append(zeros, 0, zeros.length() - normalizedNumber.length()).append(normalizedNumber);
      if (pointDetected) {
        result.append('.');
      } else {
        // The first group without a dot ends the numeric part. Any text after it, such as "b" in
        // "1.2b", is kept as is.
        break;
      }
    }
    if (digitGroupEnd < version.length()) {
      result.append(version.substring(digitGroupEnd, version.length() - (removeSnapshotPostfix ? "-SNAPSHOT".length() : 0)));
    }
    return result.toString();
  }

  public String getNormalized() {
    return normalizedVersionPart;
  }

  public static boolean isValidVersionFormat(String text, boolean snapshotAllowed) {
    boolean result = false;
    if (RELEASE_VERSION.matcher(text).matches()) {
      result = true;
    }
    if (!result && snapshotAllowed) {
      result = SNAPSHOT_VERSION.matcher(text).matches();
    }
    return result;
  }

  public static boolean isValidVersionFormat(String text) {
    return isValidVersionFormat(text, false);
  }

  public boolean isSnapshot() {
    return snapshot;
  }

  @Override
  public String toString() {
    // Returns the text as given, not the normalized form.
    return trimmedRawText;
  }

  public boolean isBefore(Version updateSiteVersion) {
    return compareTo(updateSiteVersion) < 0;
  }

  public boolean isAfter(Version updateSiteVersion) {
    return compareTo(updateSiteVersion) > 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Version) {
      Version that = (Version)obj;
      return this.normalizedVersionPart.equals(that.normalizedVersionPart) && this.snapshot == that.snapshot;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return fullVersionText.hashCode();
  }

  @Override
  @SuppressWarnings("QuestionableName")
  public int compareTo(Version that) {
    // The result is clamped to -1..1. Group count matters, so "1.0" sorts before "1.0.0".
    int result = Math.min(1, Math.max(-1, this.normalizedVersionPart.compareTo(that.normalizedVersionPart)));
    if (result == 0 && this.snapshot ^ that.snapshot) {
      // A snapshot sorts before the release with the same number.
      result = this.snapshot? -1 : 1;
    }
    return result;
  }
}
