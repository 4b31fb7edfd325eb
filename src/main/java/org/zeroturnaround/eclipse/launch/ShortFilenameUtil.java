/*
 * On Windows, rewrites a path so that components containing spaces are replaced by their 8.3 short
 * names. It walks from the leaf up to the root. For each component that needs a short name, it
 * runs "dir /X" on the parent folder and parses the listing.
 */
package org.zeroturnaround.eclipse.launch;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;

public class ShortFilenameUtil {

  /**
   * Matches a three-character tag in angle brackets, such as the <DIR> marker that dir prints for
   * directories, so only directory lines are parsed.
   */
  private static final Pattern dirPattern = Pattern.compile("<(.{3})>");

  public static String ifWindowsReplaceSpacesWithShortNames(String nonEscapedPath) {
    if (EnvironmentUtil.isWindows()) {
      try {
        File nonEscapedFile = new File(nonEscapedPath);
        // On any failure the error is logged and the original path is returned unchanged, and
        // non-Windows systems always get it back as is.
        return getShortFilenamePath(nonEscapedFile, true);
      }
      catch (Exception e) {
        RebelLog.error("Couldn't replace path names with short names in '" + nonEscapedPath + "': " + e.getMessage());
      }
    }
    return nonEscapedPath;
  }

  public static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces) throws IOException {
    return getShortFilenamePath(path, replaceOnlyIfSpaces, null);
  }

  /**
   * The remainder accumulates the already converted tail. For example, C:\a b\c with c a directory
   * keeps c, shortens "a b" to its short name such as AB~1, and at the root C:\ returns C:\AB~1\c.
   */
  private static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces, String remainder) throws IOException {
    // return when file is root component
    if (path.getParent() == null) {
      return remainder == null ? path.toString() : path.toString() + remainder;
    }

    String name = path.getName();
    String prefix = path.getParent();

    // A leaf that is a file is kept by its long name, because the directory-line pattern would not
    // find it.
    if (remainder == null && path.isFile()) {
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, name);
    }

    if (replaceOnlyIfSpaces && !name.contains(" ")) {
      String newRemainder = remainder == null ? name : name + File.separator + remainder;
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    }
    else {
      String shortFilename = parseDirX(prefix, name);
      String newRemainder = remainder == null ? shortFilename : shortFilename + File.separator + remainder;
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    }
  }

  // looks up the 8.3 short name of the entry in the "dir /X" listing of its parent directory
  private static String parseDirX(String prefix, String name) throws IOException {
    String output = SafeExec.execute("cmd", "/C", "dir", "/X", prefix).output;

    // The trim below also strips the carriage return that cmd leaves before each newline.
    String[] lines = output.split("\n");
    for (String line : lines) {
      Matcher m = dirPattern.matcher(line);
      if (m.find()) {
        int start = m.end(0);
        String dirNames = line.substring(start);
        dirNames = dirNames.replaceAll(" +", " ").trim();
        // "AB~1 a b" splits into AB~1 and "a b". An entry with no short name gives a single part
        // equal to the name, so the name itself is returned.
        String[] names = dirNames.split(" ", 2);
        if (names[names.length - 1].equalsIgnoreCase(name)) {
          return names[0];
        }
      }
    }
    return name;
  }

  public static void main(String[] args) throws IOException {
    String result = ShortFilenameUtil.getShortFilenamePath(new File(
        "C:/Users/sampleuser/IBM/rationalsdp/workspace with space/.metadata/.jrebel"), true);
    System.out.println(result);
  }
}
