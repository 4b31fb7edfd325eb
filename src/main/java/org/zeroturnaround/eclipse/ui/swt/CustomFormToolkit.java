/*
 * Extends FormToolkit so that, after the standard adaptation, two widget kinds get their colors
 * adjusted. This happens only under the GTK windowing system and only when the toolkit's
 * foreground color is the exact RGB value that isKDE checks. Combos get their background reset to
 * the default. Buttons get a black foreground.
 */
package org.zeroturnaround.eclipse.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CustomFormToolkit extends FormToolkit {

  /**
   * Read once, at class load, from the OSGi "osgi.ws" property; any value other than "gtk" (or no
   * value) disables both adjustments.
   */
  private static final boolean IS_WS_GTK = "gtk".equals(System.getProperty("osgi.ws"));

  public CustomFormToolkit(Display display) {
    super(display);
  }

  public CustomFormToolkit(FormColors colors) {
    super(colors);
  }

  /**
   * Field initializers run after the FormToolkit constructor, so getColors() already works here.
   * The foreground is sampled once per toolkit instance.
   */
  private final Color originalForeground = getColors().getForeground();
  private final boolean isKDE = isKDE(originalForeground);

  private boolean isKDE(Color fg) {
    if((fg.getRed() == 35) && (fg.getGreen() == 38) && (fg.getBlue() == 41)) {
      return true;
    }
    return false;
  }

  @Override
  public void adapt(Composite composite) {
    super.adapt(composite);
    if(IS_WS_GTK && isKDE && composite instanceof Combo) {
      // Passing null restores the Combo's platform default background, replacing the one
      // super.adapt assigned.
      composite.setBackground(null);
    }
  };

  @Override
  public void adapt(Control control, boolean ar, boolean al) {
    super.adapt(control, ar, al);
    if(IS_WS_GTK && isKDE && (control instanceof Button)) {
      control.setForeground(getColors().getDisplay().getSystemColor(SWT.COLOR_BLACK));
    }
  };
}
