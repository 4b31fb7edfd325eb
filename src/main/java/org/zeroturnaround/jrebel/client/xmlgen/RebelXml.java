/*
 * Assembles the JRebel configuration XML text for a project. Callers collect classpath directories
 * and web links, each directory carrying include and exclude patterns. build writes them out as
 * tab-indented elements inside an application root whose generated-by attribute names the IDE
 * product. Sections with no directories are left out and web links are written sorted by target.
 * Everything else keeps insertion order, with a directory's includes written before its excludes,
 * and names and targets go into the markup as given.
 */
package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RebelXml {
  public enum Product {
    ECLIPSE("eclipse"),
    INTELLIJ("intellij"),
    NETBEANS("netbeans"),
    JDEVELOPER("jdeveloper");

    /**
     * The lowercase value placed in generated-by, so ECLIPSE writes generated-by="eclipse".
     */
    private final String generatedBy;

    Product(String generatedBy) {
      this.generatedBy = generatedBy;
    }
  }

  private static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  /**
   * Begins with a newline so that an empty line separates the XML declaration from the comment
   * block; formatted with the product's generatedBy value.
   */
  private static final String APPLICATION_BEGIN_TAG_FORMAT = "\n" + '<' + "!--\n" +
    "  This is the JRebel configuration file. It maps the running application to your IDE workspace, enabling JRebel reloading for this project.\n" +
    "  Refer to https://manuals.talnolio.com/jrebel/standalone/config.html for more information.\n" +
    "-->\n" +
    "<application generated-by=\"%s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com http://update.talnolio.com/jrebel/rebel-2_1.xsd\">";

  private static final String APPLICATION_END_TAG = "</application>";
  private final Product product;
  private ClassPath classPath = new ClassPath();
  private Web web = new Web();

  public RebelXml(@NotNull Product product) {
    this.product = product;
  }

  public void addToClassPath(@NotNull Dir dir) {
    classPath.add(dir);
  }

  public void addToWeb(@NotNull Link link) {
    web.add(link);
  }

  /**
   * Each call makes a separate link even when the target repeats, so the same target can appear in
   * several link elements.
   */
  public void addToWeb(@NotNull String linkTarget, @NotNull Dir dir) {
    Link link = new Link(linkTarget);
    link.add(dir);
    web.add(link);
  }

  /**
   * With one classpath dir "bin" and no links, the output is the declaration, a blank line, the
   * comment and application tag, and another blank line. Then come classpath at one tab, the dir
   * "bin" open and close tags at two tabs, the classpath close tag at one tab, a blank line, and
   * "</application>" followed by a newline.
   */
  public String build() {
    StringBuilder sb = new StringBuilder();

    append(sb, 0, XML_TAG);
    append(sb, 0, String.format(APPLICATION_BEGIN_TAG_FORMAT, product.generatedBy));
    sb.append('\n');

    if (!classPath.isEmpty()) {
      append(sb, 1, ClassPath.BEGIN_TAG);
      appendDirs(sb, 2, classPath.getDirs());
      append(sb, 1, ClassPath.END_TAG);
      sb.append('\n');
    }

    // Web.isEmpty is false as soon as one link has a dir; every link is then written, including
    // links with no dirs as empty link elements.
    if (!web.isEmpty()) {
      append(sb, 1, Web.BEGIN_TAG);
      for (Link link : web.getLinks()) {
        append(sb, 2, String.format(Link.BEGIN_TAG_FORMAT, link.target));
        appendDirs(sb, 3, link.getDirs());
        append(sb, 2, Link.END_TAG);
      }

      append(sb, 1, Web.END_TAG);
      sb.append('\n');
    }

    append(sb, 0, APPLICATION_END_TAG);

    return sb.toString();
  }

  /**
   * Each dir opens and closes at the given depth, with its include entries and then its exclude
   * entries one tab deeper.
   */
  private void appendDirs(StringBuilder sb, int intentationOffset, List<Dir> dirList) {
    for (Dir dir : dirList) {
      append(sb, intentationOffset, String.format(Dir.BEGIN_TAG_FORMAT, dir.name));

      for (Include include : dir.getIncludes()) {
        append(sb, intentationOffset + 1, String.format(Include.TAG_FORMAT, include.name));
      }

      for (Exclude exclude : dir.getExcludes()) {
        append(sb, intentationOffset + 1, String.format(Exclude.TAG_FORMAT, exclude.name));
      }

      append(sb, intentationOffset, Dir.END_TAG);
    }
  }

  /**
   * Every emitted line is prefixed with tabCount tab characters and ended with a newline.
   */
  private void append(StringBuilder sb, int tabCount, String string) {
    sb.append(StringUtils.repeat('\t', tabCount)).append(string).append('\n');
  }

  private abstract static class DirContainer {
    private final List<Dir> dirs = new ArrayList<Dir>();

    public void add(@NotNull Dir dir) {
      dirs.add(dir);
    }

    @NotNull
    List<Dir> getDirs() {
      return dirs;
    }

    boolean isEmpty() {
      return getDirs().isEmpty();
    }
  }

  public static class ClassPath extends DirContainer {
    private static final String BEGIN_TAG = "<classpath>";
    private static final String END_TAG = "</classpath>";
  }


  public static class Web {
    private final static String BEGIN_TAG = "<web>";
    private final static String END_TAG = "</web>";
    private final List<Link> links = new ArrayList<Link>();

    public void add(Link link) {
      links.add(link);
    }

    /**
     * Sorts a copy, so the stored insertion order is kept; targets are compared by
     * String.compareTo, and equal targets stay in insertion order because Collections.sort is
     * stable.
     */
    @NotNull
    public List<Link> getLinks() {
      List<Link> result = new ArrayList<Link>(links);

      // sorted by link target
      Collections.sort(result, new Comparator<Link>()
      {
        @Override
        public int compare(Link link1, Link link2)
        {
          return link1.target.compareTo(link2.target);
        }
      });

      return result;
    }

    private boolean isEmpty() {
      if (links.isEmpty()) {
        return true;
      }

      for (Link link : links) {
        if (!link.isEmpty()) {
          return false;
        }
      }

      return true;
    }

  }

  public static class Link extends DirContainer {
    private static final String BEGIN_TAG_FORMAT = "<link target=\"%s\">";
    private static final String END_TAG = "</link>";
    private final String target;

    public Link(@NotNull String target) {
      this.target = target;
    }
  }

  public static class Dir {
    private static final String BEGIN_TAG_FORMAT = "<dir name=\"%s\">";
    private static final String END_TAG = "</dir>";

    private final String name;
    private final List<Include> includes = new ArrayList<Include>();
    private final List<Exclude> excludes = new ArrayList<Exclude>();

    public Dir(@NotNull String name) {
      this.name = name;
    }

    /**
     * A null include or exclude adds no pattern, which gives the same dir as the one-argument
     * constructor.
     */
    public Dir(@NotNull String path, @Nullable String include, @Nullable String exclude) {
      this(path);

      if (include != null) {
        add(new Include(include));
      }

      if (exclude != null) {
        add(new Exclude(exclude));
      }
    }

    public final void add(@NotNull Include include) {
      includes.add(include);
    }

    public final void add(@NotNull Exclude exclude) {
      excludes.add(exclude);
    }

    @NotNull
    private List<Include> getIncludes() {
      return includes;
    }

    @NotNull
    private List<Exclude> getExcludes() {
      return excludes;
    }
  }

  public static class Include {
    private static final String TAG_FORMAT = "<include name=\"%s\"/>";

    private final String name;

    public Include(@NotNull String name) {
      this.name = name;
    }
  }

  public static class Exclude {
    private static final String TAG_FORMAT = "<exclude name=\"%s\"/>";

    private final String name;

    public Exclude(@NotNull String name) {
      this.name = name;
    }
  }
}
