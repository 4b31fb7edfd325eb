/*
 * Keeps an in-memory map from deployment URL to display label. The map is seeded at construction
 * from a byte array in instance-scope preferences and is written back only when commit is called.
 * The add and clear methods change only the map until commit serializes it as a matrix with one
 * row per entry, holding the label and then the URL. The byte format is an int row count, an int
 * column count, then each cell as modified UTF-8, and reading follows the same order.
 */
package org.zeroturnaround.eclipse.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;
import org.zeroturnaround.eclipse.nature.IRemoteDeploymentURLsManager;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Stores and manages remote deployment server records.
 * 
 */
@Deprecated
public class RemoteDeploymentURLsManager implements IRemoteDeploymentURLsManager {
  private static final Log log = Log.getInstance(RemoteDeploymentURLsManager.class);

  /**
   * Created lazily and shared, but the public constructor still allows separate instances, each
   * reading the stored data on its own.
   */
  private static RemoteDeploymentURLsManager instance;
  
  private final HashMap<String, String> dataMap = new HashMap<String,String>();
  
  private static final String NODE_QUALIFIER = "org.zeroturnaround.eclipse.jrebel.remoting.preferences.servers";
  private static final String NODE_NAME      = "serversNode";
  private static final String KEY_NAME       = "serverBytes";

  public static synchronized RemoteDeploymentURLsManager getInstance() {
    if (instance==null) {
      instance = new RemoteDeploymentURLsManager();
    }
    return instance;
  }
  
  
  public RemoteDeploymentURLsManager() {
    String storedData[][] = getStoredServerValues();
    if (storedData != null){
      for (String arr[] : storedData){
        // Stored rows hold the label in column 0 and the URL in column 1, so the URL becomes the
        // key; if a URL appears twice, the last row's label wins.
        dataMap.put(arr[1], arr[0]);
      }
    }
  }

  public String getLabel(final String deploymentURL) {
    String ret =  dataMap.get(deploymentURL);
    if (ret == null) {
      // URLs that are unknown, or mapped to a null label, fall back to the URL itself.
      return deploymentURL;
    }
    return ret;
  }


  public String[][] getCurrentData() {
    // Each row is label then URL, the layout the constructor expects back; row order follows
    // HashMap iteration and is unspecified.
    String ret[][] = new String[dataMap.size()][2];
    int index = 0;
    for (Map.Entry<String, String> entry : dataMap.entrySet()) {
      ret[index][1] = entry.getKey();
      ret[index][0] = entry.getValue();
      index++;
    }
    return ret;
  }

  public synchronized void clearCurrentData() {
    dataMap.clear();
  }

  public synchronized void addDeploymentURL(final String url, final String label) {
    dataMap.put(url, label);
  }

  public synchronized void addDeploymentURLIfMissing(final String url, final String label) {
    if (dataMap.containsKey(url)) {
      return;
    }
    dataMap.put(url, label);
  }


  public synchronized void commit() {
    storeServerValues(getCurrentData());
  }

  private void storeServerValues(String[][] data) {
    storeStringMatrix(KEY_NAME, data);
  }

  private void storeStringMatrix(String key, String[][] data) {
    IEclipsePreferences preferences = new InstanceScope().getNode(NODE_QUALIFIER);
    Preferences serversNode = preferences.node(NODE_NAME);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(data.length);
      // An empty matrix still writes a column count, so the reader always finds two ints; no
      // servers gives just the ints 0 and 0.
      if (data.length != 0) {
        dos.writeInt(data[0].length);
        for (int i = 0; i < data.length; i++) {
          for (int j = 0; j < data[i].length; j++) {
            dos.writeUTF(data[i][j]);
          }
        }
      } else {
        dos.writeInt(0);
      }
      dos.close();
      // No flush call follows, so this only places the bytes in the node.
      serversNode.putByteArray(key, baos.toByteArray());
    } catch (IOException e) {
      log.warn(e);
    }
  }

  private String[][] getStoredServerValues() {
    return getStringMatrix(KEY_NAME);
  }

  private String[][] getStringMatrix(String key) {
    String ret[][] = null;
    IEclipsePreferences preferences = new InstanceScope().getNode(NODE_QUALIFIER);
    Preferences serversNode = preferences.node(NODE_NAME);
    byte[] stored = serversNode.getByteArray(key, null);
    if (stored != null) {
      try {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stored));
        // Java evaluates array dimension expressions left to right, so the first int read is the
        // row count and the second is the column count.
        ret = new String[dis.readInt()][dis.readInt()];
        for (int i = 0; i < ret.length; i++) {
          for (int j = 0; j < ret[i].length; j++) {
            ret[i][j] = dis.readUTF();
          }
        }
        return ret;
      } catch (IOException e) {
        // If reading fails after the dimensions, the partly filled matrix with null cells is
        // returned; if it fails on the dimensions, null is returned.
        log.warn(e);
      }
    }
    return ret;
  }
}
