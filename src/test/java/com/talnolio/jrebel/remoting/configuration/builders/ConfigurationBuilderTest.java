/*
 * Checks how ConfigurationBuilder turns rebel.xml text and a rebel-remote.xml file into a module
 * id plus mappings from local files to remote paths, and which inputs make it throw
 * ConfigurationError. build() lays out a workspace folder holding a shop project, and remotePath()
 * asks the built configuration where a workspace-relative file would land on the server, or null
 * when no mapping covers it.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.io.FileSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A module's remote configuration from rebel.xml and rebel-remote.xml, and the errors that stop a sync. */
class ConfigurationBuilderTest {

  @TempDir
  Path ws;

  /**
   * The spaces around the id are deliberate: the builder trims them, so the module id comes out as
   * shop.
   */
  private static final String REMOTE = "<rebel-remote><id> shop </id></rebel-remote>";

  /**
   * The project is always ws/shop; when rebelRemoteXml is null no file is written, which exercises
   * the missing-file error.
   */
  private Configuration build(String rebelXml, String rebelRemoteXml) throws Exception {
    Path project = ws.resolve("shop");
    Files.createDirectories(project);
    if (rebelRemoteXml != null) {
      Files.writeString(project.resolve("rebel-remote.xml"), rebelRemoteXml);
    }
    // The workspace is the last argument, which is what lets ${common.root} resolve to the sibling
    // folder ws/common.
    return new ConfigurationBuilder(new RebelXmlSource(rebelXml), new RebelRemoteXmlSource(project.resolve("rebel-remote.xml").toFile()),
        project.toFile(), ws.toFile()).build();
  }

  private String remotePath(Configuration conf, String path) {
    // The file is given as an absolute path with no root; a null result means no mapped directory
    // accepts it.
    var file = conf.toRebelFile(new FileSource(null, ws.resolve(path).toFile()));
    return file == null ? null : file.getRemotePath();
  }

  @Test
  void classpathAndWebDirsMapToRemotePaths() throws Exception {
    Files.createDirectories(ws.resolve("common"));
    Configuration conf = build("<application><classpath><dir name=\"bin\"><include name=\"**/*.class\"/><exclude name=\"gen/\"/></dir>"
        + "<dir name=\"${common.root}/out\"/><dir name=\"${missing.root}/lib\"/></classpath>"
        + "<web><link target=\"/static/\"><dir name=\"" + ws.resolve("shop/web") + "\"/></link></web></application>", REMOTE);

    assertEquals("shop", conf.getModuleId());
    // A relative dir name resolves against the project folder, so bin becomes ws/shop/bin.
    assertEquals(new File(ws.toFile(), "shop/bin"), conf.getDirectories().get(0));
    assertEquals("classpath/a/A.class", remotePath(conf, "shop/bin/a/A.class"));
    assertNull(remotePath(conf, "shop/bin/a/A.java"));
    assertNull(remotePath(conf, "shop/bin/gen/G.class"));
    assertEquals("classpath/x.txt", remotePath(conf, "common/out/x.txt"));
    // An unresolved ${missing.root} falls back to the project folder, so the dir maps to
    // ws/shop/lib.
    assertEquals("classpath/y.txt", remotePath(conf, "shop/lib/y.txt"));
    assertEquals("web/static/css/s.css", remotePath(conf, "shop/web/css/s.css"));
    assertNull(remotePath(conf, "shop/src/A.java"));
  }

  @Test
  void brokenConfigurationGivesConfigurationError() {
    String rebelXml = "<application><classpath><dir name=\"bin\"/></classpath></application>";
    ConfigurationError e = assertThrows(ConfigurationError.class, () -> build(rebelXml, null));
    assertTrue(e.getMessage().startsWith("Cannot read " + ws.resolve("shop/rebel-remote.xml")), e.getMessage());
    e = assertThrows(ConfigurationError.class, () -> build(rebelXml, "<rebel-remote><id> </id></rebel-remote>"));
    assertTrue(e.getMessage().startsWith("No module id in "), e.getMessage());
    e = assertThrows(ConfigurationError.class, () -> build("<application><web><link target=\"/\"/></web></application>", REMOTE));
    // A web link without a dir maps nothing, so this counts as having no directories.
    assertEquals("No directories mapped in saved rebel.xml", e.getMessage());
    e = assertThrows(ConfigurationError.class, () -> build("<application><classpath>", REMOTE));
    assertTrue(e.getMessage().startsWith("Cannot read saved rebel.xml"), e.getMessage());
    // No DOCTYPE, so no external entity is ever read.
    e = assertThrows(ConfigurationError.class, () -> build("<!DOCTYPE a [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><application/>", REMOTE));
    assertTrue(e.getMessage().contains("DOCTYPE"), e.getMessage());
  }
}
