package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IActivationPanel;

/**
 * A tab of the activation dialog: its content, its name and the dialog buttons it labels and
 * handles.
 */
public interface IPanel extends IActivationPanel {

  /**
   * Builds the tab content; the dialog passes its tab folder.
   */
  Control getControl(Composite parent);

  String getNameForPanel();

  ActivationDialogNew getDialog();

  void setDialog(ActivationDialogNew dialog);

  /**
   * Label and state of the dialog buttons, in order; null hides them all.
   */
  ButtonData[] getButtonData();

  void onButtonPressed(int buttonId);

  /**
   * The tab is replaced or the dialog closes.
   */
  void onClose();
}
