/*
 * Provides one adapter for the whole process, through which client code saves configuration, reads
 * client settings and opens URLs in a browser. A concrete subclass publishes itself in the static
 * instance field, and getInstance returns it. While that field is unset, getInstance returns a
 * wrapper that reads the field by reflection on every call. The wrapper forwards to whatever
 * adapter is there by then; with none, it does nothing, returns default settings or returns false.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.lang.reflect.Field;

import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebelClientAdapter {
  /**
   * Never assigned in this class; volatile so an adapter published on one thread is seen by
   * getInstance and the wrapper on other threads.
   */
  protected static volatile JRebelClientAdapter instance;

  private final static class JRebelSmartWrapper extends JRebelClientAdapter {
    private final Field field;

    private JRebelSmartWrapper() throws Exception {
      this.field = JRebelClientAdapter.class.getDeclaredField("instance");
    }

    private JRebelClientAdapter getCurrentInstance() {
      try {
        this.field.setAccessible(true);
        // Returns null when the field is still unset or reflection fails, which sends every caller
        // to its fallback.
        return JRebelClientAdapter.class.cast(this.field.get(null));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return null;
    }

    public void asyncSaveConfiguration(JRebelConfiguration config) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }

    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.getClientSettings();
      }
      return new JRebelClientSettings();
    }

    public String toString() {
      return JRebelSmartWrapper.class.getName() + '[' + getCurrentInstance() + ']';
    }

    public boolean openUrlInExternalBrowser(String urlString) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) {
        return theAdapter.openUrlInExternalBrowser(urlString);
      }
      return false;
    }
  }

  /**
   * A new wrapper is built on each call while instance is null, so callers holding one keep
   * delegating once an adapter is set; the Error only arises if the instance field cannot be
   * found.
   */
  public static JRebelClientAdapter getInstance() {
    try {
      return instance == null ? new JRebelSmartWrapper() : instance;
    } catch (Exception ex) {
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);

    }
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);
  public Log getLogger(Class<?> c) {
      return Log.getInstance(c);
  }
  public Exception newException(String message) {
      return new Exception(message);
  }
  public abstract JRebelClientSettings getClientSettings();

  public boolean isSetupGuideOpened() {
    return false;
  }

  public abstract boolean openUrlInExternalBrowser(String urlString);
}
