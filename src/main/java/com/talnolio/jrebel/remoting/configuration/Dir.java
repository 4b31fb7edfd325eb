package com.talnolio.jrebel.remoting.configuration;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A directory mapped in rebel.xml. Its files go to the remote path prefix plus their path inside
 * the directory; include and exclude patterns (Ant style, e.g. **&#47;*.class) apply to that inner
 * path.
 */
public class Dir {

  private final Path dir;
  private final Path projectDir;
  private final String remotePrefix;
  private final List<String> includes;
  private final List<String> excludes;

  public Dir(File dir, File projectDir, String remotePrefix, List<String> includes, List<String> excludes) {
    this.dir = dir.getAbsoluteFile().toPath().normalize();
    this.projectDir = projectDir.getAbsoluteFile().toPath().normalize();
    this.remotePrefix = remotePrefix;
    this.includes = includes;
    this.excludes = excludes;
  }

  public String getAbsolutePath() {
    return dir.toString();
  }

  public boolean isInsideProject() {
    return dir.startsWith(projectDir);
  }

  public String getProjectRelativePath() {
    return projectDir.relativize(dir).toString().replace('\\', '/');
  }

  /**
   * The '/'-separated path of a file inside this directory, or null when it lies outside.
   */
  public String relativize(String absolutePath) {
    Path p = new File(absolutePath).getAbsoluteFile().toPath().normalize();
    return p.startsWith(dir) && !p.equals(dir) ? dir.relativize(p).toString().replace('\\', '/') : null;
  }

  public String calculateRemotePath(String relativePath) {
    return remotePrefix + relativePath;
  }

  public boolean matchesPattern(String remotePath) {
    String inner = remotePath.substring(remotePrefix.length());
    return (includes.isEmpty() || matchesAny(includes, inner)) && !matchesAny(excludes, inner);
  }

  private static boolean matchesAny(List<String> patterns, String path) {
    for (String p : patterns) {
      if (Pattern.matches(toRegex(p), path)) {
        return true;
      }
    }
    return false;
  }

  private static String toRegex(String antPattern) {
    StringBuilder sb = new StringBuilder();
    String p = antPattern.replace('\\', '/');
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (p.startsWith("**/", i)) {
        sb.append("(?:.*/)?");
        i += 2;
      } else if (p.startsWith("**", i)) {
        sb.append(".*");
        i++;
      } else if (c == '*') {
        sb.append("[^/]*");
      } else if (c == '?') {
        sb.append("[^/]");
      } else {
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // A pattern ending in '/' means everything below it.
    return p.endsWith("/") ? sb + ".*" : sb.toString();
  }
}
