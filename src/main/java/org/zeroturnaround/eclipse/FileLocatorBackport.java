package org.zeroturnaround.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class FileLocatorBackport {

  /**
   * Returns the {@link org.osgi.framework.Bundle Bundle} file or directory as a file on the local file system.
   *
   * @param bundle the bundle whose file or directory is returned
   * @return the file object for the given bundle
   * @exception IOException if the given URL cannot be converted to a file.
   */
  public static File getBundleFile(Bundle bundle) throws IOException {
    URL rootEntry = bundle.getEntry("/"); //$NON-NLS-1$
    // Resolving turns the bundle-internal root URL into a file: or jar: URL on the local file
    // system.
    rootEntry = FileLocator.resolve(rootEntry);
    if ("file".equals(rootEntry.getProtocol())) //$NON-NLS-1$
      return new File(rootEntry.getPath());
    if ("jar".equals(rootEntry.getProtocol())) { //$NON-NLS-1$
      String path = rootEntry.getPath();
      if (path.startsWith("file:")) {
        // strip off the file: and the !/
        path = path.substring(5, path.length() - 2);
        return new File(path);
      }
    }
    // Other protocols end here, as does a jar: URL not backed by a local file.
    throw new IOException("Unknown protocol " + rootEntry.getProtocol() + " in " + rootEntry.toExternalForm());
  }

}
