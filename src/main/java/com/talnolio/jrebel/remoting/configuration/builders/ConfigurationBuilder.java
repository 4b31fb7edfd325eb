/*
 * Builds a module's Configuration from rebel-remote.xml, which supplies the module id, and
 * rebel.xml, which supplies the mapped directories. build reads the remote file first, so a
 * missing id fails before rebel.xml is parsed. Each dir element under a classpath or link element
 * becomes a Dir: its name is resolved against the workspace and project, and its include and
 * exclude children become its patterns. A parse failure, an absent id or no mapped directory ends
 * in ConfigurationError.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a module's Configuration: the id from rebel-remote.xml, and from rebel.xml the classpath
 * dirs (remote prefix "classpath/") and web link dirs (remote prefix "web" + link target).
 */
public class ConfigurationBuilder {

  /**
   * Captures X from ${X.root}; resolve replaces only the first such occurrence in a name.
   */
  private static final Pattern ROOT_VARIABLE = Pattern.compile("\\$\\{([^}]+)\\.root\\}");

  private final ConfigurationSource rebelXml;
  private final ConfigurationSource rebelRemoteXml;
  private final File projectDir;
  private final File workspaceRoot;

  public ConfigurationBuilder(ConfigurationSource rebelXml, ConfigurationSource rebelRemoteXml, File projectDir, File workspaceRoot) {
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.projectDir = projectDir;
    this.workspaceRoot = workspaceRoot;
  }

  public Configuration build() throws ConfigurationError {
    NodeList ids = rebelRemoteXml.read().getElementsByTagName("id");
    // Only the first id element counts, and its text is trimmed, so an id of only spaces is
    // rejected just like a missing one.
    String moduleId = ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
    if (StringUtils.isEmpty(moduleId)) {
      throw new ConfigurationError("No module id in " + rebelRemoteXml);
    }

    List<Dir> dirs = new ArrayList<Dir>();
    Document doc = rebelXml.read();
    NodeList dirNodes = doc.getElementsByTagName("dir");
    for (int i = 0; i < dirNodes.getLength(); i++) {
      Element dir = (Element) dirNodes.item(i);
      Element parent = (Element) dir.getParentNode();
      String prefix;
      // The parent element decides the remote prefix; dir elements elsewhere in the document are
      // skipped.
      if ("classpath".equals(parent.getTagName())) {
        prefix = "classpath/";
      } else if ("link".equals(parent.getTagName())) {
        // Slashes are stripped from both ends: target "/app/" gives prefix "web/app/", and an
        // absent or empty target (getAttribute gives "") gives "web/".
        String target = StringUtils.strip(parent.getAttribute("target"), "/");
        prefix = "web/" + (target.isEmpty() ? "" : target + "/");
      } else {
        continue;
      }
      dirs.add(new Dir(resolve(dir.getAttribute("name")), projectDir, prefix, patterns(dir, "include"), patterns(dir, "exclude")));
    }
    // Because of this check, build never returns a Configuration without a Dir.
    if (dirs.isEmpty()) {
      throw new ConfigurationError("No directories mapped in " + rebelXml);
    }
    return new Configuration(moduleId, dirs);
  }

  /**
   * Only direct child elements with the given tag are read, in document order; deeper descendants
   * are not seen.
   */
  private static List<String> patterns(Element dir, String tag) {
    List<String> result = new ArrayList<String>();
    for (Node n = dir.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        result.add(((Element) n).getAttribute("name"));
      }
    }
    return result;
  }

  /**
   * ${name.root} stands for the root of project name: its folder in the workspace, or this
   * project's folder when the workspace has none. Relative names are taken from the project.
   */
  private File resolve(String name) {
    Matcher m = ROOT_VARIABLE.matcher(name);
    if (m.find()) {
      // Example: ${core.root}/bin with workspace /ws becomes /ws/core/bin when /ws/core is a
      // directory; otherwise it becomes <projectDir>/bin.
      File root = new File(workspaceRoot, m.group(1));
      name = name.substring(0, m.start()) + (root.isDirectory() ? root : projectDir).getPath() + name.substring(m.end());
    }
    File file = new File(name);
    // A name that is still relative after substitution is placed under projectDir.
    return file.isAbsolute() ? file : new File(projectDir, name);
  }
}
