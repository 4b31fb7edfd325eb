/*
 * Shows a blocking agree/disagree prompt with the consent text from MetricsConsent, plus a "More
 * info" link that opens a web page. The static open reports whether the first button was chosen.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;

public class MetricsConsentDialog extends MessageDialog {

  private static final String[] DIALOG_BUTTON_LABELS = new String[] {"I agree", "I disagree"};

  private static final String TITLE = "JRebel: consent for data reporting";
  private static final String MESSAGE = MetricsConsent.getAutoWrappedConsentDialogTextForSWT();

  /**
   * Used only to create the hyperlink, and disposed together with the parent composite.
   */
  protected final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private MetricsConsentDialog(Shell parentShell) {
    // A default index of -1 matches no button, so neither answer is preselected.
    super(parentShell, TITLE, RebelImage.JREBEL.getImage(), MESSAGE, SWT.NONE, DIALOG_BUTTON_LABELS, -1);
  }

  public static boolean open(Shell parent) {
    MetricsConsentDialog dialog = new MetricsConsentDialog(parent);
    int button = dialog.open();
    if (button == OK) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean canHandleShellCloseEvent() {
    // Closing the window through its frame is ignored, so one of the two buttons must be pressed.
    return false;
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    Hyperlink moreInfoLink = toolkit.createHyperlink(parent, "More info", SWT.NONE);
    moreInfoLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
    moreInfoLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        BrowserUtil.silentOpenLink("https://docs.example/legal/data-reporting");
      }
    });
    // Clears the background colour the toolkit assigns to the widgets it creates.
    moreInfoLink.setBackground(null);
    parent.addDisposeListener(e -> toolkit.dispose());
    return parent;
  }

}
