package com.talnolio.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

  /**
   * Hands every entry of the zip file to the callback, in archive order.
   */
  public static void iterate(File zip, ZipEntryCallback callback) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(zip))) {
      iterate(in, callback);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read " + zip, e);
    }
  }

  /**
   * Hands every entry of the zip read from in to the callback, in archive order. The stream is
   * not closed: the caller owns it.
   */
  public static void iterate(InputStream in, ZipEntryCallback callback) {
    try {
      ZipInputStream zin = new ZipInputStream(in);
      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {
        callback.process(zin, entry);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
