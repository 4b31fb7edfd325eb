package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.util.xml.XmlUtil;

/**
 * Keeps a copy of a rebel.xml or rebel-remote.xml deleted from a project inside that project, so
 * that enabling the project again restores the file instead of generating a new one. The copy
 * lies in the IDE's settings folder of the project under the path the file had in the project,
 * e.g. .settings/rebel-backup/src/main/resources/rebel.xml.
 */
public class RebelConfBackupUtil {

  private static final Log log = Log.getInstance(RebelConfBackupUtil.class);

  public enum Xml {
    REBEL_XML("rebel.xml"), REBEL_REMOTE_XML("rebel-remote.xml");

    private final String fileName;

    Xml(String fileName) {
      this.fileName = fileName;
    }
  }

  public enum Product {
    ECLIPSE(".settings");

    private final String settingsFolder;

    Product(String settingsFolder) {
      this.settingsFolder = settingsFolder;
    }
  }

  public static void backupToProject(File projectRoot, File xml, Product product) {
    File backup = backupFile(projectRoot, xml, product);
    if (backup == null || !xml.isFile()) {
      return;
    }
    try {
      FileUtils.copyFile(xml, backup);
      log.debug("Backed up {} to {}", xml, backup);
    } catch (Exception e) {
      log.warn("Failed to back up {}: {}", xml, e);
    }
  }

  public static boolean restoreFromProject(File projectRoot, File targetFolder, Xml xml, Product product) {
    return restoreFromProject(projectRoot, targetFolder, xml, product, null);
  }

  /**
   * Moves the backed up file of targetFolder back there and returns true. A backup whose text
   * token (XmlUtil.convertXMLToTextToken) equals ideGenToken is only what the IDE generated
   * itself: it is dropped and false returned, so the IDE generates the file afresh. False too when
   * there is no backup or it can't be restored.
   */
  public static boolean restoreFromProject(File projectRoot, File targetFolder, Xml xml, Product product, String ideGenToken) {
    File target = new File(targetFolder, xml.fileName);
    File backup = backupFile(projectRoot, target, product);
    if (backup == null || !backup.isFile()) {
      return false;
    }
    try {
      boolean generated = ideGenToken != null
          && ideGenToken.equals(XmlUtil.convertXMLToTextToken(FileUtils.readFileToString(backup, StandardCharsets.UTF_8)));
      if (!generated) {
        FileUtils.copyFile(backup, target);
        log.debug("Restored {} from {}", target, backup);
      }
      FileUtils.deleteQuietly(backup);
      return !generated;
    } catch (Exception e) {
      log.warn("Failed to restore {}: {}", target, e);
      return false;
    }
  }

  /**
   * Null for a file outside the project.
   */
  private static File backupFile(File projectRoot, File xml, Product product) {
    Path root = projectRoot.toPath().toAbsolutePath().normalize();
    Path file = xml.toPath().toAbsolutePath().normalize();
    if (!file.startsWith(root)) {
      return null;
    }
    return root.resolve(product.settingsFolder).resolve("rebel-backup").resolve(root.relativize(file)).toFile();
  }
}
