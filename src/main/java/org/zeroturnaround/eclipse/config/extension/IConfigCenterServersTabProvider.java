/*
 * Contract for a pluggable source of server tabs, which reports its priority and whether it is
 * enabled, builds its tab inside a given tab folder, and lists known container roots.
 */
package org.zeroturnaround.eclipse.config.extension;

import java.io.File;
import java.util.Set;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

public interface IConfigCenterServersTabProvider {

  int priority();

  IConfigCenterServersTab createTab(CTabFolder tabFolder);

  Set<File> getKnownContainerRoots();

  boolean isEnabled();

  void createControl(Composite parent);
}
