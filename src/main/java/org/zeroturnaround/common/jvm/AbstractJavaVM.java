package org.zeroturnaround.common.jvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Reads the properties by running "java -XshowSettings:properties -version" and keeps them until
 * the executable's modification time changes.
 */
public abstract class AbstractJavaVM implements JavaVM {

  private static final Log log = Log.getInstance(AbstractJavaVM.class);

  private Map<String, String> properties;
  private long propertiesTime;

  /** Modification time of the runtime; a change makes the properties be read again. */
  public abstract long lastModified();

  @Override
  public File getJavaHome() {
    File bin = new File(pathToJavaExe()).getAbsoluteFile().getParentFile();
    return bin != null ? bin.getParentFile() : null;
  }

  @Override
  public synchronized Map<String, String> getVersionProperties() {
    if (properties == null || propertiesTime != lastModified()) {
      propertiesTime = lastModified();
      properties = readProperties();
    }
    return properties;
  }

  @Override
  public void cacheJvmProperties() {
    getVersionProperties();
  }

  /**
   * Lines of the form "    key = value" are the properties; indented lines without " = " continue
   * a list value and are skipped. A failed run gives no properties.
   */
  private Map<String, String> readProperties() {
    Map<String, String> result = new HashMap<String, String>();
    Process p = null;
    try {
      p = new ProcessBuilder(pathToJavaExe(), "-XshowSettings:properties", "-version").redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()));
      try {
        for (String line; (line = in.readLine()) != null;) {
          int eq = line.indexOf(" = ");
          if (eq > 0 && line.startsWith("    ")) {
            result.put(line.substring(0, eq).trim(), line.substring(eq + 3).trim());
          }
        }
      } finally {
        in.close();
      }
      p.waitFor();
    } catch (IOException e) {
      log.warn("Could not run {}", pathToJavaExe(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      if (p != null) {
        p.destroy();
      }
    }
    return Collections.unmodifiableMap(result);
  }

  /** One instance per executable path, so its properties are read once. */
  private static final Map<String, AbstractJavaVM> byExe = new HashMap<String, AbstractJavaVM>();

  static synchronized AbstractJavaVM forExe(String pathToJava) {
    AbstractJavaVM vm = byExe.get(pathToJava);
    if (vm == null) {
      vm = new JavaExe(pathToJava);
      byExe.put(pathToJava, vm);
    }
    return vm;
  }

  private static class JavaExe extends AbstractJavaVM {
    private final String pathToJava;

    JavaExe(String pathToJava) {
      this.pathToJava = pathToJava;
    }

    @Override
    public String pathToJavaExe() {
      return pathToJava;
    }

    @Override
    public long lastModified() {
      return new File(pathToJava).lastModified();
    }
  }
}
