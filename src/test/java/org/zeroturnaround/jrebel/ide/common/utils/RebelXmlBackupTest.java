package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Product;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil.Xml;
import org.zeroturnaround.util.xml.XmlUtil;

/** rebel.xml kept aside when a project is disabled, and the token that tells an IDE-generated copy. */
class RebelXmlBackupTest {

  @TempDir
  Path project;

  private static final String GENERATED = "<?xml version=\"1.0\"?>\n<!-- generated -->\n"
      + "<application xmlns=\"http://x\" b=\"2\" a=\"1\">\n  <classpath>\n    <dir name=\"/p\"/> <!-- out -->\n  </classpath>\n"
      + "  <web><link> /ctx </link></web>\n</application>\n";

  @Test
  void textTokenIgnoresLayoutCommentsAndAttributeOrder() throws Exception {
    String token = XmlUtil.convertXMLToTextToken(GENERATED);
    assertEquals("<application a=\"1\" b=\"2\" xmlns=\"http://x\"><classpath><dir name=\"/p\"></dir></classpath>"
        + "<web><link>/ctx</link></web></application>", token);
    assertEquals(token, XmlUtil.convertXMLToTextToken(
        "<application a='1' xmlns='http://x' b='2'><classpath><dir name='/p'/></classpath><web><link>/ctx</link></web></application>"));
    assertNotEquals(token, XmlUtil.convertXMLToTextToken(GENERATED.replace("/p", "/q")));
    assertThrows(CoreException.class, () -> XmlUtil.convertXMLToTextToken("<application>"));
  }

  private File write(String path, String text) throws Exception {
    Path file = project.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8)).toFile();
  }

  @Test
  void backupIsRestoredUnlessTheIdeGeneratedIt() throws Exception {
    File root = project.toFile();
    File folder = new File(root, "src/main/resources");
    File xml = write("src/main/resources/rebel.xml", GENERATED.replace("/p", "/edited"));
    File backup = new File(root, ".settings/rebel-backup/src/main/resources/rebel.xml");
    String ideToken = XmlUtil.convertXMLToTextToken(GENERATED);

    RebelConfBackupUtil.backupToProject(root, xml, Product.ECLIPSE);
    assertTrue(backup.isFile());
    assertTrue(xml.delete());
    assertFalse(RebelConfBackupUtil.restoreFromProject(root, folder, Xml.REBEL_REMOTE_XML, Product.ECLIPSE));
    assertTrue(RebelConfBackupUtil.restoreFromProject(root, folder, Xml.REBEL_XML, Product.ECLIPSE, ideToken));
    assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("/edited"));
    assertFalse(backup.exists());
    assertFalse(RebelConfBackupUtil.restoreFromProject(root, folder, Xml.REBEL_XML, Product.ECLIPSE));

    // A backup that is only what the IDE generated is dropped, so the IDE writes a fresh one.
    write("src/main/resources/rebel.xml", GENERATED.replace("  ", "\t"));
    RebelConfBackupUtil.backupToProject(root, xml, Product.ECLIPSE);
    assertTrue(xml.delete());
    assertFalse(RebelConfBackupUtil.restoreFromProject(root, folder, Xml.REBEL_XML, Product.ECLIPSE, ideToken));
    assertFalse(xml.exists());
    assertFalse(backup.exists());

    // rebel-remote.xml too; a file outside the project is not backed up.
    File remote = write("web/rebel-remote.xml", "<rebel-remote><id>m</id></rebel-remote>");
    RebelConfBackupUtil.backupToProject(root, remote, Product.ECLIPSE);
    assertTrue(remote.delete());
    assertTrue(RebelConfBackupUtil.restoreFromProject(root, remote.getParentFile(), Xml.REBEL_REMOTE_XML, Product.ECLIPSE));
    assertTrue(remote.isFile());
    RebelConfBackupUtil.backupToProject(new File(root, "web"), write("other/rebel.xml", "<a/>"), Product.ECLIPSE);
    assertFalse(new File(root, "web/.settings").exists());
  }
}
