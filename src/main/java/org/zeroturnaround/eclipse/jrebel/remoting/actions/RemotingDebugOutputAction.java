/*
 * A checkable toolbar action that shows and toggles the "jrebel.remoting.debugOutput" preference
 * in the plugin's preference store. The constructor registers a listener so the checked state
 * follows changes made elsewhere, run writes the checked state back, and dispose must be called to
 * unregister the listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.ui.RebelImage;

public final class RemotingDebugOutputAction extends Action implements IDisposable {

  /**
   * On a change to the debug-output key, this re-reads RemotingConsole.isDebug() rather than using
   * the event's new value; it ignores other keys.
   */
  private IPropertyChangeListener listener = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      if ("jrebel.remoting.debugOutput".equals(event.getProperty())) {
        RemotingDebugOutputAction.this.setChecked(RemotingConsole.isDebug());
      }
    }
  };

  public RemotingDebugOutputAction() {
    setToolTipText("Debug Output");
    setImageDescriptor(RebelImage.DEBUG_OUTPUT.getDescriptor());
    getPreferenceStore().addPropertyChangeListener(listener);
    setChecked(RemotingConsole.isDebug());
  }

  @Override
  public void run() {
    // This stores the checked state the action holds when run is invoked, and the listener above
    // then re-syncs it from RemotingConsole.isDebug().
    getPreferenceStore().setValue("jrebel.remoting.debugOutput", isChecked());
  }

  @Override
  public void dispose() {
    // Without this call, the shared preference store keeps a reference to the listener and so to
    // this action.
    getPreferenceStore().removePropertyChangeListener(listener);
  }

  private IPreferenceStore getPreferenceStore() {
    return RebelPlugin.getDefault().getPreferenceStore();
  }
}
