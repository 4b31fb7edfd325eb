/*
 * Connects the JRebel client to Eclipse by routing configuration saves, exception creation, guide
 * state, settings and browser opening to plugin and workbench services. init() puts a new adapter
 * into the superclass's instance field. wrapMonitor turns an Eclipse job's progress monitor into
 * the client's ProgressMonitor, passing through only subtask names and cancellation.
 */
package org.zeroturnaround.eclipse.jrebel;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.ide.common.support.CancelFlagProvider;

public class EclipseJRebelClientAdapter extends JRebelClientAdapter {

  public static void init() {
    instance = new EclipseJRebelClientAdapter();
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    ConfigurationSaveQueue.save(config);
  }

  @Override
  public Exception newException(String message) {
    // Messages are turned into Eclipse CoreExceptions built by the plugin.
    return RebelPlugin.createCoreException(message);
  }

  @Override
  public boolean isSetupGuideOpened() {
    return GuideModel.getInstance().getMessenger().isGuideOpenedOrScheduled();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return EclipseJRebelClientSettings.getInstance();
  }

  /**
   * Opens the URL in the workbench's external browser; false when it cannot.
   */
  @Override
  public boolean openUrlInExternalBrowser(String urlString) {
    try {
      // Any failure, such as a malformed URL, a workbench that is not running or a browser error,
      // is caught and reported as false.
      PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(urlString));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static ProgressMonitor wrapMonitor(IProgressMonitor monitor) {
    // A null Eclipse monitor maps to ProgressMonitor.NONE, so callers get a usable monitor without
    // a null check.
    if (monitor == null) {
      return ProgressMonitor.NONE;
    } else {
      return new ProgressMonitorAdapter(monitor);
    }
  }

  public static class ProgressMonitorAdapter implements ProgressMonitor, CancelFlagProvider {
    private final IProgressMonitor monitor;

    private ProgressMonitorAdapter(IProgressMonitor monitor) {
      this.monitor = monitor;
    }

    @Override
    public void subTask(String name) {
      monitor.subTask(name);
    }

    /**
     * Does nothing, so finishing the Eclipse monitor stays with whoever created it.
     */
    @Override
    public void done() {
      // not implemented
    }

    @Override
    public <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception {
      // The subtask's name is shown as the monitor's subtask, then the subtask runs on the calling
      // thread, and any exception it throws propagates unchanged.
      subTask(name);
      return subTask.run(this);
    }

    @Override
    public boolean isCancelled() {
      return monitor.isCanceled();
    }
  }
}
