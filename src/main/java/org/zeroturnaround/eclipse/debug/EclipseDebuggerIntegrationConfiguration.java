/*
 * Supplies the Eclipse-specific answers to the shared debugger configuration: a fixed IDE
 * identity, and a logging switch read from the given preference store under
 * "enableDebuggerLogging".
 */
package org.zeroturnaround.eclipse.debug;

import org.eclipse.jface.preference.IPreferenceStore;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

/**
 * Eclipse Debugger Integration Configuration
 * 
 */
public class EclipseDebuggerIntegrationConfiguration extends AbstractDebuggerConfiguration {
  final IPreferenceStore prefs;

  public EclipseDebuggerIntegrationConfiguration(IPreferenceStore prefs) {
    this.prefs = prefs;
  }

  @Override
  protected boolean isIdeDebuggerLoggingEnabled() {
    return prefs.getBoolean("enableDebuggerLogging");
  }

  @Override
  @NotNull
  protected Ide getIde() {
    return Ide.ECLIPSE;
  }

  @Override
  public String ideIdentification() {
    return "Eclipse";
  }
}
