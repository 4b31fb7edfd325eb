package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.common.Version;

/**
 * An agent jar; its version and title come from the Implementation-Version and
 * Implementation-Title attributes of its manifest.
 */
public class JRebelJar {

  private final File file;

  public JRebelJar(File file) {
    this.file = file;
  }

  private String attribute(Attributes.Name name) {
    try (JarFile jar = new JarFile(file)) {
      Manifest manifest = jar.getManifest();
      return manifest != null ? manifest.getMainAttributes().getValue(name) : null;
    } catch (IOException e) {
      return null;
    }
  }

  /** Version.EMPTY when the jar is unreadable or names no valid version. */
  public Version getVersion() {
    String version = attribute(Attributes.Name.IMPLEMENTATION_VERSION);
    try {
      return version != null ? new Version(version) : Version.EMPTY;
    } catch (IllegalArgumentException e) {
      return Version.EMPTY;
    }
  }

  /** Title and version, e.g. "Agent 1.2.3"; only the version when the title is missing. */
  public String getHumanReadableVersionInfo() {
    String title = attribute(Attributes.Name.IMPLEMENTATION_TITLE);
    return (title != null ? title + " " : "") + getVersion();
  }

  /**
   * With copy set, the agent is copied to a directory of its own under java.io.tmpdir (named after
   * its size and modification time, reused while those stay the same), so the launched copy stays
   * untouched when the original is replaced. Otherwise the agent itself is returned.
   */
  public static File preprocessAgent(File agent, boolean copy) throws IOException {
    if (!copy) {
      return agent;
    }
    File dir = new File(System.getProperty("java.io.tmpdir"), "rebel-agent-" + agent.length() + "-" + agent.lastModified());
    File target = new File(dir, agent.getName());
    if (!target.isFile() || target.length() != agent.length()) {
      Files.createDirectories(dir.toPath());
      Path tmp = Files.createTempFile(dir.toPath(), agent.getName(), ".tmp");
      try {
        Files.copy(agent.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        if (!target.isFile() || target.length() != agent.length()) {
          throw e;
        }
      } finally {
        Files.deleteIfExists(tmp);
      }
    }
    return target;
  }
}
