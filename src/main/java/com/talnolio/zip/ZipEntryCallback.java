package com.talnolio.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Called by {@link ZipUtil#iterate} once per entry; in reads the entry's content.
 */
public interface ZipEntryCallback {

  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
