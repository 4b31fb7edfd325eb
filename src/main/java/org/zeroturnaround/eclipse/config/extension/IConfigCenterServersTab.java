/*
 * Contract for one servers tab, which exposes its tab item, reports whether it has any servers,
 * and can be disposed.
 */
package org.zeroturnaround.eclipse.config.extension;

import org.eclipse.swt.custom.CTabItem;

public interface IConfigCenterServersTab {
  CTabItem getTabItem();

  boolean hasAnyServers();

  void dispose();
}
