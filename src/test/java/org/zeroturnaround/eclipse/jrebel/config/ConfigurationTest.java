/*
 * Drives the configuration object through set, save and reload against a file under the temporary
 * home, then checks the agent-side reader and the option change events. Each setValue queues an
 * asynchronous save, so awaitSave must run before the file is read. reinit(null) reloads the
 * options from that file. System properties set during a test are cleared afterwards because the
 * agent-side reader checks them before the file.
 */
package org.zeroturnaround.eclipse.jrebel.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.testsupport.TempHomeTest;

import com.talnolio.javarebel.conf.RebelConf;

/** Advanced settings: the options of the configuration file, their defaults and their change events. */
class ConfigurationTest extends TempHomeTest {

  @AfterEach
  void clearSystemProperties() {
    System.clearProperty("rebel.stats.time");
    System.clearProperty("rebel.properties");
  }

  private static Properties read(File file) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    return props;
  }

  /** waitForSave returns once the job has started; the save itself is then awaited. */
  private static void awaitSave() throws InterruptedException {
    ConfigurationSaveQueue.waitForSave();
    // find(null) matches every job the job manager knows, so this joins the save job and any other
    // job still queued.
    for (Job job : Job.getJobManager().find(null)) {
      job.join();
    }
  }

  @Test
  void changedOptionsAreSavedByTheQueueAndReloaded() throws Exception {
    JRebelConfiguration config = new JRebelConfiguration("jrebel");
    config.reinit(null);
    config.avgRedeployTime().setValue(60);
    config.updateChecksEnabled().setValue(false);
    config.logLevel().setValue(LogLevel.TRACE);
    config.statisticsEnabled().setValue(true); // the default: not written
    config.addCustomProperty("my.key", "v");
    awaitSave();

    // The file sits at .jrebel/jrebel.properties in the temporary home given by the base class.
    File file = new File(home.toFile(), ".jrebel/jrebel.properties");
    assertEquals(file, config.getConfigurationFile());
    Properties saved = read(file);
    assertEquals("60", saved.getProperty("rebel.stats.time"));
    // updateChecksEnabled is stored inverted: false is written as rebel.disable_update=true.
    assertEquals("true", saved.getProperty("rebel.disable_update"));
    assertEquals("trace", saved.getProperty("rebel.log"));
    assertEquals("v", saved.getProperty("my.key"));
    // The log file path is written although the test never set it, and it points at jrebel.log
    // beside the properties file.
    assertEquals(new File(home.toFile(), ".jrebel/jrebel.log").getPath(), saved.getProperty("rebel.log.file"));
    assertFalse(saved.containsKey("rebel.stats"));
    // Options left at their default, such as statisticsEnabled and the exclude pattern, get no
    // key.
    assertFalse(saved.containsKey("rebel.exclude_paths"));

    JRebelConfiguration reloaded = new JRebelConfiguration("jrebel");
    reloaded.reinit(null);
    assertEquals(60, reloaded.avgRedeployTime().getValue());
    assertFalse(reloaded.updateChecksEnabled().getValue());
    assertEquals(LogLevel.TRACE, reloaded.logLevel().getValue());
    // Although it is absent from the file, the exclude pattern still reads as its default
    // "test,tests".
    assertEquals("test,tests", reloaded.excludePathPattern().getValueOrDefault());
    // Only my.key counts as a custom property; the known rebel.* keys are not listed among them.
    assertEquals(1, reloaded.getCustomProperties().size());
    assertEquals("v", reloaded.getCustomProperty("my.key"));

    // The agent reads the same file: system property first, then -Drebel.properties, then ~/.jrebel.
    assertEquals("60", RebelConf.getProperty("rebel.stats.time"));
    File other = home.resolve("other.properties").toFile();
    Properties props = new Properties();
    props.setProperty("rebel.stats.time", "30");
    try (OutputStream out = new FileOutputStream(other)) {
      props.store(out, null);
    }
    System.setProperty("rebel.properties", other.getPath());
    assertEquals("30", RebelConf.getProperty("rebel.stats.time"));
    System.setProperty("rebel.stats.time", "10");
    assertEquals("10", RebelConf.getProperty("rebel.stats.time"));
    // A key found nowhere gives the caller's default.
    assertTrue(RebelConf.getBooleanOrDefault("rebel.missing", true));

    // Back to the default: the key leaves the file and a reload gives the default.
    reloaded.avgRedeployTime().setValue(146);
    reloaded.logLevel().setValue(LogLevel.OFF);
    awaitSave();
    assertFalse(read(file).containsKey("rebel.stats.time"));
    assertFalse(read(file).containsKey("rebel.log"));
    config.reinit(null);
    // 146 and OFF are the defaults, so setting them removed both keys, and reinit on the first
    // instance reads them back as defaults.
    assertEquals(146, config.avgRedeployTime().getValueOrDefault());
    assertEquals(LogLevel.OFF, config.logLevel().getValueOrDefault());
  }

  @Test
  void listenersHearRealChangesOnly() {
    Option<Integer> option = Option.intWithDefault("x", 1);
    List<Object> heard = new ArrayList<Object>();
    // A listener that throws is added first, and the second listener must still hear every change.
    option.addValueChangedListener(o -> { throw new IllegalStateException("a failing listener"); });
    option.addValueChangedListener(o -> heard.add(o.getValue()));
    option.setValue(1);
    option.setValue(2);
    option.setValue(2);
    option.setValue(null);
    option.setValue(null);
    // The first setValue(1) equals the default and is not reported, and the repeated 2 and null
    // are each reported once. After null, getValue gives null while getValueOrDefault gives 1.
    assertEquals(java.util.Arrays.asList(2, null), heard);
    assertEquals(1, option.getValueOrDefault());

    // A computed option relays the changes of the option beneath it, converted.
    Option<Boolean> disable = Option.boolWithDefault("d", false);
    InvertedBooleanOption enabled = new InvertedBooleanOption(disable);
    List<Boolean> relayed = new ArrayList<Boolean>();
    enabled.addValueChangedListener(o -> relayed.add(o.getValue()));
    disable.setValue(true);
    // disable set to true was relayed as false; setting enabled to true now writes false into
    // disable, which is relayed as true.
    enabled.setValue(true);
    assertEquals(java.util.Arrays.asList(false, true), relayed);
    assertFalse(disable.getValue());
    // With disable back at false, its default, the inverted option reports itself as default.
    assertTrue(enabled.isDefault());
  }
}
