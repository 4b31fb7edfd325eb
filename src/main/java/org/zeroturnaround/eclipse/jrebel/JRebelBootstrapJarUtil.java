/*
 * Supplies one bootstrap jar per pair of JRebel version and Java executable, generating it with
 * the JRebel core command and caching its path in a map file under the metadata directory.
 * getBootstrapJarPath loads the map and returns the cached path while that file still exists.
 * Otherwise it calls generateBootstrapJar, which runs the core command and renames the produced
 * jrebel-bootstrap.jar to a unique timestamped name. The updated map is then rewritten whole by
 * saveBootstrapJarMap. Each map file line reads version=javaPath=jarPath, made from
 * BootstrapKey.toString plus the value.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.SafeExec;

public class JRebelBootstrapJarUtil {

  // Generated jars are named _jrebel_bootstrap_<timestamp>.jar
  public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

  /**
   * Fixed name of the jar that generateBootstrapJar renames away right after each core command
   * run.
   */
  private static final String JREBEL_BOOTSTRAP_JAR = "jrebel-bootstrap.jar";
  /**
   * Cache file in the metadata directory, with one line per key; getBootstrapJarMap reads it and
   * saveBootstrapJarMap rewrites it.
   */
  private static final String BOOTSTRAP_MAP_FILE = "jrebel-bootstrap-cache.map";
  
  /**
   * A missing key and a key whose jar file was deleted both lead to regeneration. The map is only
   * saved after a new jar was made. A CoreException from generation propagates and leaves the map
   * file as it was.
   */
  protected static String getBootstrapJarPath(JRebel jrebel, String pathToJava) throws CoreException {
    Map<BootstrapKey, String> bootstrapMap = getBootstrapJarMap(jrebel);
    BootstrapKey key = new BootstrapKey(jrebel.getVersion(), pathToJava);
    if (bootstrapMap.containsKey(key)) {
      String bootstrapJarPath = bootstrapMap.get(key);
      if (new File(bootstrapJarPath).isFile()) {
        return bootstrapJarPath;
      }
      bootstrapJarPath = generateBootstrapJar(jrebel, pathToJava);
      RebelLog.info(Messages.JRebelBootstrapJarUtil_GeneratedBootstrapJar + bootstrapJarPath);
      bootstrapMap.put(key, bootstrapJarPath);
      saveBootstrapJarMap(jrebel, bootstrapMap);
      return bootstrapJarPath;
    } else {
      String bootstrapJarPath = generateBootstrapJar(jrebel, pathToJava);
      RebelLog.info(Messages.JRebelBootstrapJarUtil_GeneratedBootstrapJar + bootstrapJarPath);
      bootstrapMap.put(key, bootstrapJarPath);
      saveBootstrapJarMap(jrebel, bootstrapMap);
      return bootstrapJarPath;
    }
  }

  /**
   * Embedded JRebel is given its metadata directory as rebel.metadata.path. A non-zero exit code
   * or any exception is logged here rather than thrown, and the rename is still attempted. A
   * CoreException follows unless both the run and the rename succeeded. After a failed run, the
   * rename still moves any jrebel-bootstrap.jar already present out of the way.
   */
  private static String generateBootstrapJar(JRebel jrebel, String pathToJava) throws CoreException {
    boolean generationSucceeded = false;
    try {
      String[] vmArgs = new String[0];
      if (jrebel.isEmbedded()) {
        vmArgs = new String[] { "-Drebel.metadata.path=" + jrebel.getMetadataDir() };
      }
      SafeExec.ExecResult result = jrebel.getCoreInterface(pathToJava).executeCoreCommand(vmArgs);
      if (result.exitCode != 0) {
        RebelLog.error(Messages.JRebelBootstrapJarUtil_BootstrapGenReturnedError + result.exitCode
            + Messages.JRebelBootstrapJarUtil_StandardOutputWas
            + result.output
            + Messages.JRebelBootstrapJarUtil_ErrorOutputWas + result.errorOutput);
      } else {
        RebelLog.info(Messages.JRebelBootstrapJarUtil_BootstrapGenOutputWas + result.output
            + Messages.JRebelBootstrapJarUtil_ErrorOutputWas + result.errorOutput);
        generationSucceeded = true;
      }
    } catch (Exception e) {
      RebelLog.log(e);
    }
    String bootstrapDir = jrebel.getMetadataDir();
    // Move the generated jar to a timestamped name
    String uniqueFilename = getUniqueFilename();
    String originalFilePath = bootstrapDir + File.separator + JREBEL_BOOTSTRAP_JAR;
    String newFilePath = bootstrapDir + File.separator + uniqueFilename;
    File originalFile = new File(originalFilePath);
    File destinationFile = new File(newFilePath);
    // renameTo reports failure by returning false rather than throwing, for example when no jar
    // was produced.
    boolean renameSucceeded = originalFile.renameTo(destinationFile);
    if (generationSucceeded && !renameSucceeded) {
      RebelLog.error("[bootstrap generator] Failed to rename '" + originalFilePath + "' to '" + newFilePath + "'");
    }
    if (generationSucceeded && renameSucceeded) {
      return newFilePath;
    } else {
      throw RebelPlugin.createCoreException(Messages.JRebelBootstrapJarUtil_BoostrapGenFailed);
    }
  }

  private static String getUniqueFilename() {
    StringBuilder sb = new StringBuilder();
    sb.append(JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX);
    // Millisecond clock value, so millis 12345 gives _jrebel_bootstrap_12345.jar.
    sb.append(System.currentTimeMillis());
    sb.append(".jar");
    return sb.toString();
  }

  /**
   * Cache key whose equality and hash use both the version and the Java path, with null allowed in
   * either. toString yields the first two '='-separated fields of a map file line.
   */
  public static final class BootstrapKey {

    private final Version version;
    private final String pathToJava;

    public BootstrapKey(Version version, String pathToJava) {
      super();
      this.version = version;
      this.pathToJava = pathToJava;
    }

    @Override
    public String toString() {
      return version + "=" + pathToJava;
    }

    @Override
    public int hashCode() {
      // Usual 31-multiplier combination, in which a null field contributes 0.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((pathToJava == null) ? 0 : pathToJava.hashCode());
      result = prime * result + ((version == null) ? 0 : version.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Requires the exact same class, so an instance of any other class is never equal.
      if (getClass() != obj.getClass())
        return false;
      BootstrapKey other = (BootstrapKey) obj;
      if (pathToJava == null) {
        if (other.pathToJava != null)
          return false;
      } else if (!pathToJava.equals(other.pathToJava))
        return false;
      if (version == null) {
        if (other.version != null)
          return false;
      } else if (!version.equals(other.version))
        return false;
      return true;
    }

  }

  /**
   * Returns an empty map when the file is missing, and keeps whatever was parsed before a read
   * error, which is logged. Lines are split on '=', lines with fewer than three fields are
   * skipped, and fields after the third are ignored. For a line a=b=c, the version is parsed from
   * a, the Java path is b and the jar path is c. A later line with the same key overwrites an
   * earlier one.
   */
  private static Map<BootstrapKey, String> getBootstrapJarMap(JRebel jrebel) {
    File metadataDir = new File(jrebel.getMetadataDir());
    File bootstrapMapFile = new File(metadataDir, BOOTSTRAP_MAP_FILE);
    Map<BootstrapKey, String> bootstrapMap = new HashMap<BootstrapKey, String>();
    if (bootstrapMapFile.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(bootstrapMapFile)));
        String line = reader.readLine();
        while (line != null) {
          String[] split = line.split("=");
          if (split.length < 3) {
            line = reader.readLine();
            continue;
          }
          String jrebelVersion = split[0];
          String pathToJava = split[1];
          String bootstrapPath = split[2];
          BootstrapKey bootstrapKey = new BootstrapKey(new Version(jrebelVersion), pathToJava);
          bootstrapMap.put(bootstrapKey, bootstrapPath);
          line = reader.readLine();
        }
      } catch (FileNotFoundException e) {
        RebelLog.log(e);
      } catch (IOException e) {
        RebelLog.log(e);
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception e) {
            // ignore
          }
        }
      }
    }
    return bootstrapMap;
  }

  /**
   * Overwrites the whole file from the map. Failures are only logged, so if the file is not
   * written the next lookup does not find the entry and generates again.
   */
  private static void saveBootstrapJarMap(JRebel jrebel, Map<BootstrapKey, String> bootstrapMap) {
    File metadataDir = new File(jrebel.getMetadataDir());
    File bootstrapMapFile = new File(metadataDir, BOOTSTRAP_MAP_FILE);
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(bootstrapMapFile);
      for (Map.Entry<BootstrapKey, String> entry : bootstrapMap.entrySet()) {
        writer.println(entry.getKey() + "=" + entry.getValue());
      }
    } catch (Exception e) {
      RebelLog.log(e);
    } finally {

      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

}
