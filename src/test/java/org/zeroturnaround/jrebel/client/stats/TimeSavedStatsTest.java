/*
 * Writes rebel.stats and jrebel.properties under the temporary home, then checks the 30-day
 * message, the lifetime line and the stats-file total. rebel.stats.time is the number of seconds
 * saved per redeploy.
 */
package org.zeroturnaround.jrebel.client.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.testsupport.TempHomeTest;

/** The time-saved message and total, from the statistics file the agent keeps in ~/.jrebel. */
class TimeSavedStatsTest extends TempHomeTest {

  @BeforeEach
  void makeRebelFolder() {
    new File(home.toFile(), ".jrebel").mkdirs();
  }

  /** Writes ~/.jrebel/name from pairs: key prefix, days ago, count ("" prefix = plain key). */
  private void write(String name, Object... entries) throws Exception {
    Properties props = new Properties();
    for (int i = 0; i < entries.length; i += 3) {
      // Each key is the prefix plus the ISO date that many days back; a null day count leaves the
      // key bare, as for rebel.stats.time.
      String key = entries[i] + (entries[i + 1] == null ? "" : LocalDate.now().minusDays((Integer) entries[i + 1]).toString());
      props.setProperty(key, entries[i + 2].toString());
    }
    try (OutputStream out = new FileOutputStream(new File(home.toFile(), ".jrebel/" + name))) {
      props.store(out, null);
    }
  }

  @Test
  void messageCountsTheLast30DaysOfRedeploysAndRemoteSyncs() throws Exception {
    // With no stats, the window is one day and both figures are 0.
    assertEquals("Over the last 1 days JRebel prevented at least 0 redeploys, saving you about 0 hours.\n",
        TimeSavedStats.getText());

    write("jrebel.properties", "rebel.stats.time", null, 45);
    write("rebel.stats", "redeploys.", 5, 100, "remote-syncs.", 0, 20);
    // 100 redeploys 5 days back plus 20 remote syncs today make 120, and the days from 5 back
    // through today span 6. 120 × 45 s = 5400 s, which is 1.5 hours.
    assertEquals("Over the last 6 days JRebel prevented at least 120 redeploys, saving you about 1.5 hours.\n",
        TimeSavedStats.getText());

    write("rebel.stats", "redeploys.", 29, 10, "redeploys.", 3, "broken");
    // An entry 29 days back widens the window to 30 days, and the unparsable count is skipped.
    assertTrue(TimeSavedStats.getText().startsWith("Over the last 30 days JRebel prevented at least 10 redeploys,"));
  }

  @Test
  void lifetimeTotalsOnlyPast60Days() throws Exception {
    write("rebel.stats", "redeploys.", 60, 1000, "redeploys.", 30, 5, "remote-syncs.", 29, 10);
    String text = TimeSavedStats.getText();
    // The entry 30 days back falls outside the window, leaving 10 syncs; at the default 146 s
    // each, 1460 s rounds to 0.4 hours. With the oldest entry exactly 60 days back, no lifetime
    // line appears.
    assertEquals("Over the last 30 days JRebel prevented at least 10 redeploys, saving you about 0.4 hours.\n", text);

    write("rebel.stats", "redeploys.", 61, 1000, "redeploys.", 30, 5, "remote-syncs.", 29, 10);
    // At 61 days back the lifetime line appears: 1015 × 146 s = 148190 s, about 41.2 hours.
    assertEquals("Over the last 30 days JRebel prevented at least 10 redeploys, saving you about 0.4 hours.\n"
        + "JRebel has prevented at least 1015 redeploys in total, saving you about 41.2 hours.\n", TimeSavedStats.getText());
  }

  @Test
  void statsFileSavedTimeCountsAllRedeploysAndRemoteSyncs() throws Exception {
    write("jrebel.properties", "rebel.stats.time", null, 60);
    JRebelConfiguration.getDefault().reinit(null);
    write("rebel.stats", "redeploys.", 100, 300, "redeploys.", 1, 200, "remote-syncs.", 0, 100);
    // The total ignores age: 600 events × 60 s = 36000 s, which is 10 hours.
    assertEquals(Duration.ofHours(10), new StatsFile(new File(home.toFile(), ".jrebel/rebel.stats")).getTotalSavedTime());
  }
}
