/*
 * Keeps a string-to-bytes map in one deflate-compressed file and runs every read or change as a
 * transaction under an exclusive lock on a sibling ".lock" file. Each transaction reloads the file
 * only when its modification time is newer than the last load, hands the cached map to a callback,
 * and writes it back when the callback reports a change. A write first renames the data file to
 * ".old", writes the new file, then deletes ".old"; if ".old" is present at the next load, the
 * interrupted write is undone by restoring it. File operations are retried a configurable number
 * of times with a pause between attempts.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a map of byte arrays in a compressed file, guarded by a lock file
 * and restored from a backup copy if a previous commit was interrupted.
 */
class FileStore {

  /**
   * When the system property is exactly "true", a transaction whose locked phase exceeds 5 s or
   * whose total time exceeds 20 s prints a stack trace.
   */
  private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  private final File file;
  private final File lockFile;
  private final File backupFile;
  private final RetryFS withRetry = new RetryFS();

  /**
   * Cached contents of the file, mutated in place by each transaction and written back by commit;
   * a reload replaces it rather than merging into it.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();
  /**
   * Modification time of the file as of the last load or commit by this instance; 0 means nothing
   * is cached, so any existing file with a positive time gets read.
   */
  private long lastRead = 0;

  static {
    // pre-initialize classes.
    FileStore.ensureClassInitialized();
    Lock.ensureClassInitialized();
    // pre-initialize the native zip support.
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  public FileStore(File file) {
    this.file = file.getAbsoluteFile();
    // Both helper files are named by appending to the absolute path, so the lock and the backup
    // sit in the same directory as the data file.
    this.lockFile = new File(file.getAbsolutePath() + ".lock");
    this.backupFile = new File(file.getAbsolutePath() + ".old");
  }

  /**
   * Brings the cache up to date and copies it into a new map; returning false skips commit, so the
   * file is not rewritten.
   */
  public Map<String,byte[]> read() throws FileStoreException {
    final Map<String, byte[]> copy = new HashMap<String, byte[]>();
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        copy.putAll(data);
        // no changes
        return false;
      }});
    return copy;
  }

  /**
   * Committing an empty map leaves a zero-length data file, since marshal produces no bytes for
   * it.
   */
  public void clear() throws FileStoreException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        data.clear();
        return true;
      }
    });
  }

  /**
   * Replaces the stored map with whatever the caller's transaction returns. An abort thrown by
   * apply propagates before commit, and apply works on a copy, so the file and cache stay as they
   * were; otherwise the file is rewritten even if the result equals the old map.
   */
  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        Map<String, byte[]> result = transaction.apply(data);
        // A key set to null is removed at once, not only when the file is next read.
        result.values().removeIf(v -> v == null);
        data.clear();
        data.putAll(result);
        return true;
      }});
  }

  /**
   * synchronized orders transactions on this instance and the file lock orders them across
   * processes; the lock is released in the finally even when the transaction aborts or fails.
   * Aborts reach the caller unchanged, while any other exception is wrapped in FileStoreException.
   */
  private synchronized void runTransaction(final FileTransaction transaction) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {

        // timing, reported in test mode only
        long start = System.currentTimeMillis();
        long lockedStart = -1, lockedEnd = -1;

        try {

          writeTraceInfo();

          Lock lock = new Lock(lockFile);
          try {
            lockedStart = System.currentTimeMillis();

            // Runs only after the lock is held, so the cache includes anything other processes
            // committed before this point.
            update();
            boolean shouldCommit = transaction.execute(data);

            if (shouldCommit) {
              commit();
            }
          } finally {
            lock.close();

            lockedEnd = System.currentTimeMillis();
          }
        } catch (PreferencesTransaction.TransactionAbortedException e) {
          throw e;
        } catch (Exception e) {
          throw new FileStoreException(e);
        } finally {
          if (TEST_MODE) {
            long lockedDuration = (lockedStart != -1 && lockedEnd != -1) ? (lockedEnd - lockedStart) : -1;
            if (lockedDuration > 5000) {
              new Throwable("FileStore action took " + lockedDuration + "ms").printStackTrace();
            }

            long duration = System.currentTimeMillis() - start;
            if (duration > 20000) {
              new Throwable("FileStore transaction took " + duration + "ms").printStackTrace();
            }
          }
        }

        return null;
      }});
  }

  /**
   * A leftover backup means a commit stopped midway, so the partly written file is deleted and the
   * backup renamed back before anything is read.
   */
  private void update() throws Exception {
    if (backupFile.exists()) {
      if (file.exists() && !withRetry.delete(file))
        throw new IOException("failed to delete stale " + file);
      if (!withRetry.renameTo(backupFile, file))
        throw new IOException("failed to restore from " + backupFile);
    }

    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return;
    }

    // Skips the read when the file has not changed since the last load or commit by this instance.
    if (file.lastModified() <= lastRead) return;

    byte[] fileContents = withRetry.read(file);

    try {
      data = unmarshal(fileContents);
      lastRead = file.lastModified();
    } catch (Exception e) {
      // Any parse failure, including a truncated buffer or a negative length in unmarshal,
      // discards the file and starts from an empty map instead of failing the transaction.
      LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);

      if (file.exists() && !withRetry.delete(file))
        throw new IOException("failed to delete corrupt " + file);

      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }
  }

  /**
   * If the process stops after the rename, the next update restores the backup. A backup still
   * present here would mean update did not restore it, and continuing would overwrite it.
   */
  private void commit() throws Exception {
    // Marshalling before touching any file means an encoding error leaves the files as they were.
    byte[] marshalled = marshal(data);

    if (backupFile.exists())
      throw new IllegalStateException(file + " out of sync");
    else if (file.exists() && !withRetry.renameTo(file, backupFile))
      // check the directory write access
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");

    withRetry.write(file, marshalled);
    // Moves the time one second ahead and stores it as lastRead, so the next update in this
    // instance treats its own write as current and does not reread it.
    file.setLastModified(file.lastModified() + 1000);
    lastRead = file.lastModified();

    if (backupFile.exists() && !withRetry.delete(backupFile))
      throw new IOException("failed to clear backup");
  }

  /**
   * Lays out each entry as a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length
   * and the value, then deflates the whole buffer. For key "a" with value {7} the raw bytes are 00
   * 00 00 01 61 00 00 00 01 07. Entries with null values are skipped, and an empty result is
   * returned as zero bytes without deflating.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String,byte[]> e : data.entrySet()) {
      if (e.getValue() == null) continue;

      byte[] keyBytes = e.getKey().getBytes("UTF-8");
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);

      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }

    if (bos.size() == 0) return new byte[0];

    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);

    deflater.write(bos.toByteArray());
    deflater.close();

    return compressed.toByteArray();
  }

  /**
   * Reverses marshal: a zero-length buffer is an empty map; otherwise the inflated bytes are read
   * as length-prefixed key and value pairs until none remain. Running out of bytes mid-entry makes
   * ByteBuffer throw, which update treats as corruption.
   */
  private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
    if (buffer.length == 0) return new HashMap<String, byte[]>();

    InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));

    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    try {
      copy(in, decompressed);
    } finally {
      in.close();
    }

    ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());

    Map<String, byte[]> map = new HashMap<String, byte[]>();
    while (dbuf.hasRemaining()) {
      byte[] key = new byte[dbuf.getInt()];
      dbuf.get(key);
      byte[] value = new byte[dbuf.getInt()];
      dbuf.get(value);
      map.put(new String(key, "UTF-8"), value);
    }

    return map;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Builds the message only when trace logging is on, since it queries the directory and all three
   * files.
   */
  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("FileStore paths: " +
          getTraceInfo(file.getParentFile()) +
          getTraceInfo(file) +
          getTraceInfo(lockFile) +
          getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;", file.getPath(), file.isDirectory(), file.isFile(), file.canRead(), file.canWrite(), file.length());
  }

  public static void ensureClassInitialized() {}

  /**
   * Holds an exclusive lock on the whole lock file for as long as its handle stays open; closing
   * the handle releases it.
   */
  private static class Lock implements Closeable {
    private final RandomAccessFile lockFileHandle;

    /**
     * Creates the parent directories and the lock file if needed, then blocks until the lock is
     * granted. If locking fails, the handle is closed before rethrowing so the descriptor is not
     * left open.
     */
    public Lock(File lockFile) throws IOException {
      if (!lockFile.exists()) {
        lockFile.getParentFile().mkdirs();
        lockFile.createNewFile();
      }
      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        lockChannel(lockFileHandle); // Locks are shared within the same JVM!
      } catch (IOException e) {
        lockFileHandle.close();
        throw e;
      }
    }

    /**
     * FileChannel.lock blocks while another process holds the lock, but throws
     * OverlappingFileLockException when this JVM already holds it, so that case is retried in a
     * yield loop until the other holder closes its handle.
     */
    private static void lockChannel(RandomAccessFile handle) throws IOException {
      while (true) {
        try {
          handle.getChannel().lock();
          return;
        } catch (OverlappingFileLockException ex) {
          Thread.yield();
        }
      }
    }

    public void close() throws IOException {
      lockFileHandle.close();
    }

    public static void ensureClassInitialized() {}
  }

  public static class FileStoreException extends RuntimeException {
    public FileStoreException(Throwable cause) {
      super(cause);
    }
  }

  private interface FileTransaction {
    /**
     * @return true if map was changed
     */
    public boolean execute(Map<String,byte[]> data);
  }

  /**
   * The attempt count and the pause come from system properties and default to 5 attempts 50 ms
   * apart.
   */
  private static class RetryFS {

    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          // Drops bytes from a failed earlier attempt so a retry does not append to partial
          // output.
          baos.reset();
          InputStream is = new FileInputStream(file);
          try {
            copy(is, baos);
          } finally {
            is.close();
          }
          return true;
        }
      });
      return baos.toByteArray();
    }

    public void write(final File file, final byte[] data) throws Exception {
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          OutputStream os = new FileOutputStream(file);
          try {
            os.write(data);
          } finally {
            os.close();
          }
          return true;
        }
      });
    }

    /**
     * A false result from File.delete counts as failure and is retried; if every attempt returns
     * false, the caller gets false, not an exception.
     */
    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File from, final File to) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return from.renameTo(to);
        }
      });
    }

    private abstract class Repeatable {
      /**
       * Holds only the exception from the latest attempt; it is cleared before each try.
       */
      Exception exception;
      abstract boolean run() throws Exception;
    }

    /**
     * Makes up to RETRIES attempts, sleeping WAIT_MS before every attempt after the first, and
     * returns true on the first success. After the last attempt it rethrows that attempt's
     * exception if it threw, otherwise returns false; with RETRIES at 0 or less nothing runs and
     * false is returned.
     */
    private boolean runWithRetry(Repeatable repeatable) throws Exception {
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }

        try {
          repeatable.exception = null;
          if (repeatable.run()) {
            return true;
          }
        } catch (Exception e) {
          repeatable.exception = e;
        }
      }

      if (repeatable.exception != null)
        throw repeatable.exception;

      return false;
    }
  }
}
