/*
 * Writes through the shared folder instance, then reads back through a second store on the same
 * file, through snapshots and through typed wrappers with defaults.
 */
package org.zeroturnaround.javarebel.preferences;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;

/** The global preferences (prefs.bin in a folder) and the typed views the IDE reads them through. */
class PreferencesTest {

  @TempDir
  Path dir;

  @Test
  void valuesRoundTripThroughTheFolderStore() {
    Preferences prefs = PreferencesFactory.getInstance(dir.toFile());
    // getInstance returns the same object for an equal path given as a new File.
    assertSame(prefs, PreferencesFactory.getInstance(new File(dir.toString())));
    prefs.put("s", "text");
    prefs.putBoolean("b", true);
    prefs.putInt("i", 7);
    prefs.put("bad", "x1");
    assertTrue(new File(dir.toFile(), PreferencesFactory.FILE_NAME).isFile());

    // A store read afresh from the same file sees the values.
    PreferencesSnapshot snap = new Preferences(new File(dir.toFile(), PreferencesFactory.FILE_NAME)).snapshot();
    assertEquals("text", snap.get("s", null));
    assertTrue(snap.getBoolean("b", false));
    assertEquals(7, prefs.getInt("i", 0));
    // "x1" cannot parse as an int, so the caller's default 5 is returned.
    assertEquals(5, prefs.getInt("bad", 5));
    assertEquals(9L, prefs.getLong("missing", 9L));

    prefs.put("s", null);
    // Putting null removes the key.
    assertFalse(prefs.snapshot().containsKey("s"));
    assertTrue(snap.containsKey("s")); // a snapshot does not change with later writes
  }

  @Test
  void typedPreferencesFallBackToTheirDefault() {
    Preferences prefs = PreferencesFactory.getInstance(dir.toFile());
    LongPreference last = new LongPreference(prefs, "last", 3L);
    BooleanPreference shown = new BooleanPreference(prefs, "shown", true);
    StringPreference name = new StringPreference(prefs, "name", "none");

    assertFalse(last.isPresent());
    assertEquals(3L, last.getValue());
    assertTrue(shown.getValue());
    last.setValue(42L);
    shown.setValue(false);
    name.setValue("x");
    // A new wrapper on the same key sees 42, so the value lives in prefs, not in the wrapper.
    assertEquals(42L, new LongPreference(prefs, "last", 3L).getValue());
    assertFalse(shown.getValue());
    assertEquals("x", name.getValue());

    prefs.put("last", "not a number");
    // Text that is not a number makes the long view fall back to its default of 3.
    assertEquals(3L, last.getValue());
    // Setting null removes the key, so isPresent turns false and the default returns.
    last.setValue(null);
    assertFalse(last.isPresent());
    assertEquals(3L, last.getValue());
  }
}
