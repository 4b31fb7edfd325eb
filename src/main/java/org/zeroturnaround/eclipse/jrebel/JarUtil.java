/*
 * Reads version attributes from a jar manifest and converts the specification version into an OSGi
 * Version. getJarSpecificationVersion fetches the raw string and passes it to osgifyVersion, which
 * uses extractQualifier to move letters out of the numeric segments into the qualifier.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

public class JarUtil {
  
  /**
   * 
   * @param file
   * @return {@link Version#emptyVersion} if no version is defined for this jar file
   */
  public static Version getJarSpecificationVersion(File file) {
    // Null covers an unreadable jar, a jar without a manifest and a missing attribute alike.
    String specVer = getJarSpecificationVersionString(file);
    if (specVer == null || specVer.trim().length() == 0) {
      return Version.emptyVersion;
    }
    return osgifyVersion(specVer);
  }

  /**
   * Only the text between the first and second '-' becomes the qualifier, and segments after the
   * third dot-separated one are dropped. "5.1.2a-SNAPSHOT" gives Version(5, 1, 2, "a-SNAPSHOT"),
   * and "1.0-x-y" gives 1.0.0 with qualifier "x". Letters from several segments are joined in
   * order, so "1b.2c" gives qualifier "bc".
   */
  protected static Version osgifyVersion(String specVer) {
    // check for bad characters that may appear in qualifier
    // first separate version and qualifier
    String[] versionParts = specVer.split("-"); //$NON-NLS-1$
    String version = versionParts[0];
    String qualifier = versionParts.length > 1 ? versionParts[1] : null;
    // split version and extract qualifiers
    String[] splitVersion = version.split("\\."); //$NON-NLS-1$
    StringBuilder qualifierPrefix = new StringBuilder();
    int major = extractQualifier(splitVersion[0], qualifierPrefix);
    int minor = splitVersion.length > 1 ? extractQualifier(splitVersion[1], qualifierPrefix) : 0;
    int micro = splitVersion.length > 2 ? extractQualifier(splitVersion[2], qualifierPrefix) : 0;
    // restore the whole qualifier
    if (qualifierPrefix.length() > 0) {
      if (qualifier != null) {
        qualifier = qualifierPrefix + "-" + qualifier; //$NON-NLS-1$
      } else {
        qualifier = qualifierPrefix.toString();
      }
    }
    return new Version(major, minor, micro, qualifier);
  }
  
  private static final Pattern NON_DIGITS = Pattern.compile("\\D+");
  
  /**
   * Only the first run of non-digits goes to the qualifier, and every occurrence of that run is
   * removed from the part. An empty remainder counts as 0, so "rc" gives 0. Any other non-digit
   * left behind, as in "1a2b" becoming "12b", makes Integer.parseInt throw NumberFormatException.
   */
  private static int extractQualifier(String versionPart, StringBuilder qualifier) {
    Matcher m = NON_DIGITS.matcher(versionPart);
    if (m.find()) {
      String nonDigits = m.group();
      qualifier.append(nonDigits);
      versionPart = versionPart.replace(nonDigits, "");
    }
    return versionPart.length() > 0 ? Integer.parseInt(versionPart) : 0;
  }

  /**
   * Any failure, including a jar without a manifest, returns null, and the jar is closed in every
   * case.
   */
  public static String getJarSpecificationVersionString(File file) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(Attributes.Name.SPECIFICATION_VERSION);
    } catch (Exception e) {
      return null;
    } finally {
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * Same lookup as for the specification version, but reads the Implementation-Version attribute.
   */
  public static String getJarImplementationVersionString(File file) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    } catch (Exception e) {
      return null;
    } finally {
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

}
