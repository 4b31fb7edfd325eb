package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/** Framework detection: a Hybris module whose build leaves rebel.xml out. */
class HybrisDetectionTest {

  @TempDir
  Path root;

  private final List<String> scanned = new ArrayList<String>();
  private final ProgressMonitor monitor = new ProgressMonitor() {
    public void subTask(String name) {
      scanned.add(name);
    }

    public <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception {
      return subTask.run(this);
    }

    public void done() {
    }
  };

  private void module(String path, String projectProperties) throws Exception {
    Path dir = Files.createDirectories(root.resolve(path));
    Files.write(dir.resolve("extensioninfo.xml"), "<extensioninfo/>".getBytes(StandardCharsets.UTF_8));
    if (projectProperties != null) {
      Files.write(dir.resolve("project.properties"), projectProperties.getBytes(StandardCharsets.UTF_8));
    }
  }

  private boolean detect(String path) throws Exception {
    return HybrisDetectionUtil.isHybrisModuleWithRebelXmlExcluded(HybrisDetectionUtil.IO_FILE, root.resolve(path).toFile(), monitor);
  }

  @Test
  void moduleExcludingRebelXmlIsFound() throws Exception {
    module("a/bin/custom/plain", "plain.build.excludes=*.txt\nrebel=rebel.xml\n");
    module("a/bin/custom/nofile", null);
    module("a/bin/.hidden/ext", "ext.excludes=rebel.xml");
    Files.createDirectories(root.resolve("a/x/extensioninfo.xml")); // a folder, not a file
    Files.write(root.resolve("a/x/project.properties"), "x.excludes=rebel.xml".getBytes(StandardCharsets.UTF_8));
    assertFalse(detect("a"));
    assertEquals(Arrays.asList("nofile", "plain"), scanned.stream().sorted().collect(java.util.stream.Collectors.toList()));

    module("a/bin/custom/myext", "# comment\nmyext.build.Excludes = src/rebel.xml, *.bak\n");
    assertTrue(detect("a"));
    assertTrue(detect("a/bin/custom/myext"));
    assertFalse(detect("a/bin/custom/myext/project.properties"));
  }

  @Test
  void scanStopsFourFoldersDown() throws Exception {
    module("b/1/2/3/4/5", "e.excludes=rebel.xml");
    assertFalse(detect("b"));
    assertTrue(detect("b/1"));
  }
}
