package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Finds Hybris modules (folders holding an extensioninfo.xml) whose project.properties excludes
 * rebel.xml from the build: a property whose key contains "exclude" and whose value names
 * rebel.xml. The built module then lacks its rebel.xml and the agent does not reload it.
 */
public class HybrisDetectionUtil {

  private static final Log log = Log.getInstance(HybrisDetectionUtil.class);

  /** Folders below the scanned root that are looked into, e.g. hybris/bin/custom/myext. */
  private static final int MAX_DEPTH = 4;

  /**
   * Read access to a file tree, so that the IDE's own file model can be scanned too.
   */
  public interface FileAccess<F> {
    boolean isDirectory(F file);

    F child(F dir, String name);

    List<F> children(F dir);

    String getName(F file);

    /** The text of an existing file, else null. */
    String read(F file) throws IOException;
  }

  public static final FileAccess<File> IO_FILE = new FileAccess<File>() {
    @Override
    public boolean isDirectory(File file) {
      return file.isDirectory();
    }

    @Override
    public File child(File dir, String name) {
      return new File(dir, name);
    }

    @Override
    public List<File> children(File dir) {
      File[] files = dir.listFiles(File::isDirectory);
      return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    @Override
    public String getName(File file) {
      return file.getName();
    }

    @Override
    public String read(File file) throws IOException {
      return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
    }
  };

  /**
   * True when root or a folder up to MAX_DEPTH levels below it (hidden folders skipped) is a
   * Hybris module that excludes rebel.xml.
   */
  public static <F> boolean isHybrisModuleWithRebelXmlExcluded(FileAccess<F> fs, F root, ProgressMonitor monitor) throws IOException {
    return scan(fs, root, monitor, 0);
  }

  private static <F> boolean scan(FileAccess<F> fs, F dir, ProgressMonitor monitor, int depth) throws IOException {
    if (!fs.isDirectory(dir)) {
      return false;
    }
    if (fs.read(fs.child(dir, "extensioninfo.xml")) != null) {
      monitor.subTask(fs.getName(dir));
      String text = fs.read(fs.child(dir, "project.properties"));
      if (text != null && excludesRebelXml(text)) {
        log.info("Hybris module {} excludes rebel.xml from its build", fs.getName(dir));
        return true;
      }
    }
    if (depth < MAX_DEPTH) {
      for (F child : fs.children(dir)) {
        if (!fs.getName(child).startsWith(".") && scan(fs, child, monitor, depth + 1)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean excludesRebelXml(String projectProperties) throws IOException {
    Properties props = new Properties();
    props.load(new StringReader(projectProperties));
    for (String key : props.stringPropertyNames()) {
      if (key.toLowerCase().contains("exclude") && props.getProperty(key).contains("rebel.xml")) {
        return true;
      }
    }
    return false;
  }
}
