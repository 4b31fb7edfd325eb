/*
 * Supplies the text, icon, colour and tooltip for rows in the launchables tree, passing
 * launchables to the provider. The placeholder row gets a fixed hint, and other objects fall back
 * to toString, or an empty string for null. The placeholder and rows without an adapter are shown
 * in dark grey.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class LaunchablesColumnLabelProvider<L, C> extends ColumnLabelProvider {
  
  private final ILaunchablesProvider<L, C> provider;
  
  public LaunchablesColumnLabelProvider(ILaunchablesProvider<L, C> provider) {
    this.provider = provider;
  }
  
  @Override
  public String getText(Object element) {
    if (element == RebelLaunchablesTable.NO_LAUNCHABLES) {
      return getNoLaunchablesText();
    } else if(provider.isLaunchableType(element)) {
      @SuppressWarnings("unchecked")
      L launchable = (L) element;
      return provider.getLabel(launchable);
    } else {
      return element == null ? "" : element.toString();
    }
  }

  @Override
  public Image getImage(Object element) {
    if(provider.isLaunchableType(element)) {
      @SuppressWarnings("unchecked")
      L launchable = (L) element;
      return provider.getImage(launchable);
    }
    return null;
  }

  @Override
  public Color getForeground(Object element) {
    if (element == RebelLaunchablesTable.NO_LAUNCHABLES) {
      return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
    } else if (provider.isLaunchableType(element)  && provider.getAdapter((L)element) != null) {
      return null;
    } else {
      return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
    }
    
  }

  /**
   * Caption for the placeholder row shown when there are no launchables; subclasses can override
   * it.
   */
  protected String getNoLaunchablesText() {
    return "Click Add... to configure servers";
  }

  @Override
  public String getToolTipText(Object element) {
    return "Right click to see more options";
  }

  /**
   * Native tooltips are used, and every row shows the same hint about the context menu.
   */
  @Override
  public boolean useNativeToolTip(Object object) {
    return true;
  }
}
