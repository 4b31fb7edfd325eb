package com.talnolio.jrebel.configuration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the project ids a rebel.xml names through its "${id.root}" path variables.
 */
public class ProjectIdsExtractor {

  private static final Pattern ROOT_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\.root\\}");

  private final String rebelXml;

  public ProjectIdsExtractor(String rebelXml) {
    this.rebelXml = rebelXml;
  }

  /**
   * Each id once, in the order of first appearance.
   */
  public Collection<String> getProjectIds() {
    Collection<String> ids = new LinkedHashSet<String>();
    Matcher m = ROOT_VARIABLE.matcher(rebelXml);
    while (m.find()) {
      ids.add(m.group(1));
    }
    return ids;
  }
}
