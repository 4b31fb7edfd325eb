package org.zeroturnaround.javarebel;

/**
 * Implemented by the class a plugin jar names in its manifest ("JavaRebel-Plugin"). Only getId is
 * required; the other descriptions may be missing in older plugins.
 */
public interface Plugin {

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();
}
