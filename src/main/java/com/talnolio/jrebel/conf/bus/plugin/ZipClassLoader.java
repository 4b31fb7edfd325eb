/*
 * Class loader that serves classes and resources from a jar supplied as a stream, holding every
 * entry in memory. The constructor reads the stream once into a map from entry name to bytes.
 * findClass, findResource and findResourceAsStream all look up that map, and URLs from
 * findResource read back from it through a custom handler.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

class ZipClassLoader extends ClassLoader {

  private static int counter = 0;

  /**
   * Synchronized so that loaders created concurrently still get distinct ids.
   */
  private static synchronized int nextCounter() {
    return counter++;
  }

  /**
   * Appears in every URL this loader makes, keeping its URLs apart from those of other instances.
   */
  private final String id;

  /**
   * Keys are zip entry names such as "META-INF/MANIFEST.MF"; when a name repeats, the last entry's
   * bytes are kept.
   */
  private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

  public ZipClassLoader(InputStream in, ClassLoader parent) {
    super(parent);

    this.id = String.valueOf(nextCounter());

    // The stream is consumed fully here, and later lookups never touch it again.
    ZipUtil.iterate(in, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        entries.put(zipEntry.getName(), IOUtils.toByteArray(in));
      }
    });
  }

  @SuppressWarnings("unchecked")
  public Class findClass(String name) throws ClassNotFoundException {
    // For example "com.x.P" is looked up as "com/x/P.class".
    byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
    if (bytes == null)
      throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }

  public URL findResource(String name) {
    final byte[] bytes = findResourceBytes(name);
    if (bytes == null)
      return null;

    return makeURL(name);
  }

  public InputStream findResourceAsStream(String name) {
    byte[] bytes = findResourceBytes(name);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  private byte[] findResourceBytes(String name) {
    return entries.get(name);
  }

  private URL makeURL(final String name) {
    try {
      // No handler is registered for the zipcl scheme, so one is passed explicitly; its connection
      // reads straight from the in-memory map.
      return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          return new URLConnection(u) {
            public void connect() throws IOException {
            }

            public InputStream getInputStream() throws IOException {
              return findResourceAsStream(name);
            }

            public int getContentLength() {
              byte[] bytes = findResourceBytes(name);
              // -1 is the URLConnection convention for an unknown length.
              return bytes == null ? -1 : bytes.length;
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
