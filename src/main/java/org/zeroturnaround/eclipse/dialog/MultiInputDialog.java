/*
 * Modal dialog that shows one labelled single-line text field per input in a two-column grid, with
 * an error label spanning both columns below them. Every edit runs the optional validator over all
 * current texts. A non-null message is shown and disables OK, while null hides the label and
 * enables OK again. The texts are copied when the dialog closes, so getValues returns them only
 * after close and returns null before that.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MultiInputDialog extends Dialog {

  private static final Log log = Log.getInstance(MultiInputDialog.class);
  
  /**
   * Must not exceed the length of labels, or of initialValues and hintTexts when those are given,
   * because each array is indexed from 0 to inputCount - 1.
   */
  private final int inputCount;
  private final String[] initialValues;
  private final String[] labels;
  private final String[] hintTexts;
  private final String title;

  private Label errorMessageText;
  private Text[] texts;
  /**
   * Filled in close, whichever button closed the dialog, so callers must check the return code to
   * tell OK from Cancel.
   */
  private String[] resultValues;

  /**
   * Contract: returns null for valid input, otherwise the message to show.
   */
  private IMultiInputValidator validator;
  
  public MultiInputDialog(Shell parentShell, String title, int inputCount, String[] labels) {
    this(parentShell, title, inputCount, labels, null, null);
  }

  public MultiInputDialog(Shell parentShell, String title, int inputCount, String[] labels, String[] initialValues) {
    this(parentShell, title, inputCount, labels, initialValues, null);
  }

  public MultiInputDialog(Shell parentShell, String title, int inputCount, String[] labels, String[] initialValues, String[] hintTexts) {
    super(parentShell);
    this.inputCount = inputCount;
    this.initialValues = initialValues; 
    this.labels = labels;
    this.title = title;
    this.hintTexts = hintTexts;
  }

  /**
   * If this is called before the dialog is open, the error label does not exist yet and
   * setErrorMessage returns early; the first validation then runs when the button bar is created.
   * A non-null validator is applied at the next edit, and null clears the message and enables OK.
   */
  public void setValidator(IMultiInputValidator validator) {
    log.info("onMethod setValidator");
    this.validator = validator;
    if (validator == null) {
      setErrorMessage(null);
    }
  }
  
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setImage(RebelImage.JREBEL.getImage());
    if (title != null) {
      newShell.setText(title);
    }
  }

  protected Control createDialogArea(Composite parent) {
    Control ret = super.createDialogArea(parent);
    
    Composite manager = new Composite(parent, SWT.NONE);
    manager.setLayout(new GridLayout(2, false));
    manager.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    ModifyListener generalModifyListener = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validateInputs();
      }
    };
    
    texts = new Text[inputCount];
    for (int i = 0; i < inputCount; i++) {
      new Label(manager, SWT.WRAP).setText(labels[i]);
      texts[i] = new Text(manager, SWT.SINGLE | SWT.BORDER);
      GridData textsLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      // 300 horizontal dialog units, converted to pixels from the dialog font, so the width grows
      // with the font.
      textsLayoutData.widthHint = convertHorizontalDLUsToPixels(300);
      texts[i].setLayoutData(textsLayoutData);
      // setText fires the modify listener, but the error label is created only after this loop, so
      // that early validation has no visible effect.
      if (initialValues != null) {
        texts[i].setText(initialValues[i] == null ? "" : initialValues[i]);
      }
      if (hintTexts != null) {
        texts[i].setMessage(hintTexts[i] == null ? "" : hintTexts[i]);
      }
      texts[i].addModifyListener(generalModifyListener);
    }
    
    errorMessageText = new Label(manager, SWT.READ_ONLY);
    // Spans both grid columns and takes the extra space below the inputs.
    errorMessageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    
    return ret;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    // the OK button is created by super.createButtonsForButtonBar()
    // so (only) now its instance variable is initialized
    validateInputs();
  }
  
  public boolean close() {
    log.debug("onMethod close");
    resultValues = new String[inputCount];
    for (int i = 0; i < resultValues.length; i++) {
      resultValues[i] = texts[i].getText();
    }
    return super.close();
  }
  
  public String[] getValues() {
    log.debug("onMethod getValues");
    return resultValues;
  }

  /**
   * Same copy as in close, but not stored; the validator gets a fresh snapshot on every edit.
   */
  private String[] getCurrentValues() {
    String[] ret = new String[inputCount];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = texts[i].getText();
    }
    return ret;
  }
  
  private void validateInputs() {
    if (validator != null) {
      setErrorMessage(validator.isValid(getCurrentValues()));
    }
  }
  
  /**
   * Returns early when the label has not been created yet or is disposed, so the validator can run
   * before the dialog area exists or after it is torn down.
   */
  private void setErrorMessage(String errorMessage) {
    if (errorMessageText == null || errorMessageText.isDisposed()) {
      return;
    }
    errorMessageText.setText(errorMessage == null ? "" : errorMessage);
    errorMessageText.setEnabled(errorMessage != null);
    errorMessageText.setVisible(errorMessage != null);
    
    // This is null until createButtonsForButtonBar has run, so OK is enabled or disabled only once
    // it exists.
    Control button = getButton(IDialogConstants.OK_ID);
    if (button != null) {
      button.setEnabled(errorMessage == null);
    }
  }

  /**
   * Receives the texts in field order and returns null when they are valid, otherwise an error
   * message.
   */
  public interface IMultiInputValidator {
    String isValid(String[] newTexts);
  }

}
