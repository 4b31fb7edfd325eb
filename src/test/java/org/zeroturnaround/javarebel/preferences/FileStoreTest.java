/*
 * Exercises the file-backed store: transactions committed by one instance and read by another,
 * compare-and-set aborts, key removal by null, recovery from a half-finished commit, and reading a
 * file that fails to decode. Values come back as byte arrays, which the text helper turns into
 * UTF-8 strings, giving null for an absent key.
 */
package org.zeroturnaround.javarebel.preferences;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {

  @TempDir
  Path dir;

  private static String text(Map<String, byte[]> data, String key) {
    byte[] value = data.get(key);
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }

  @Test
  void committedTransactionIsReadBackByAnotherStore() {
    File file = dir.resolve("prefs.bin").toFile();
    new FileStore(file).runTransaction(new PreferencesTransaction().put("a", "1").put("b", "2"));

    Map<String, byte[]> read = new FileStore(file).read();
    assertEquals("1", text(read, "a"));
    assertEquals("2", text(read, "b"));
    // A finished commit leaves no .old backup beside the file.
    assertFalse(new File(file.getPath() + ".old").exists());
  }

  @Test
  void compareAndSetAbortsAndLeavesStoreUntouched() {
    FileStore store = new FileStore(dir.resolve("prefs.bin").toFile());
    store.runTransaction(new PreferencesTransaction().put("a", "1"));

    // The three-argument put expects "a" to hold "0". It holds "1", so the whole transaction
    // aborts, "b" is not written either, and one key remains.
    PreferencesTransaction stale = new PreferencesTransaction().put("b", "2").put("a", "0", "3");
    assertThrows(PreferencesTransaction.TransactionAbortedException.class, () -> store.runTransaction(stale));
    assertEquals(1, store.read().size());

    // An expected value of null means the key must be absent, so "new" is created while "a" moves
    // from 1 to 3.
    store.runTransaction(new PreferencesTransaction().put("a", "1", "3").put("new", null, "x"));
    assertEquals("3", text(store.read(), "a"));
    assertEquals("x", text(store.read(), "new"));
  }

  @Test
  void nullValueRemovesKeyOnceWritten() {
    File file = dir.resolve("prefs.bin").toFile();
    new FileStore(file).runTransaction(new PreferencesTransaction().put("a", "1").put("b", "2"));
    // Putting null removes "a" but keeps the untouched "b" from the earlier commit.
    new FileStore(file).runTransaction(new PreferencesTransaction().put("a", null));

    Map<String, byte[]> read = new FileStore(file).read();
    assertFalse(read.containsKey("a"));
    assertEquals("2", text(read, "b"));
  }

  @Test
  void interruptedCommitIsRestoredFromBackup() throws Exception {
    File file = dir.resolve("prefs.bin").toFile();
    new FileStore(file).runTransaction(new PreferencesTransaction().put("a", "1"));
    // A commit that stopped after moving the file to its backup and writing half of the new one.
    assertTrue(file.renameTo(new File(file.getPath() + ".old")));
    Files.write(file.toPath(), new byte[] {1, 2, 3});

    // With a .old file present, read takes the backup over the three broken bytes and then removes
    // the backup.
    assertEquals("1", text(new FileStore(file).read(), "a"));
    assertFalse(new File(file.getPath() + ".old").exists());
  }

  @Test
  void corruptFileIsDroppedAndReadsEmpty() throws Exception {
    File file = dir.resolve("prefs.bin").toFile();
    Files.write(file.toPath(), "not deflated".getBytes(StandardCharsets.UTF_8));

    FileStore store = new FileStore(file);
    // Content that does not decode reads as an empty map, and the next commit replaces it.
    assertTrue(store.read().isEmpty());
    store.runTransaction(new PreferencesTransaction().put("a", "1"));
    assertEquals("1", text(new FileStore(file).read(), "a"));
  }
}
