/*
 * Lets the user set the average build-and-redeploy time with a slider, and saves it to the
 * avgRedeployTime configuration option when Save is pressed. createCustomArea turns the stored
 * seconds into a slider position with TurnaroundTimeSliderOption and refreshes a summary label on
 * every move. buttonPressed converts the position back to seconds before the dialog closes. The
 * static open reports whether Save was chosen.
 */
package org.zeroturnaround.eclipse.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.jrebel.config.Option;
import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;

public class TimeSavedDialog extends MessageDialog {

  private static final String[] DIALOG_BUTTON_LABELS = new String[] {"Save", "Cancel"};
  private static final String TITLE = "JRebel time savings";
  private static final String MESSAGE = "How long does your build + redeploy take without JRebel?";

  private Label text;
  private Scale scale;

  private TimeSavedDialog(Shell parentShell) {
    // A null message makes the base dialog draw no message label. The question is drawn in bold in
    // the custom area instead.
    super(parentShell, TITLE, RebelImage.JREBEL.getImage(), null, SWT.NONE, DIALOG_BUTTON_LABELS, -1);
  }

  public static boolean open(Shell parent) {
    TimeSavedDialog dialog = new TimeSavedDialog(parent);
    int button = dialog.open();
    // Index 0 is "Save", so only Save yields true.
    if (button == OK) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    Composite area = createCompositeBody(parent);

    Label message = new Label(area, SWT.NONE);
    message.setText(MESSAGE);
    SWTUtil.setFontStyle(message, SWT.BOLD);

    Composite composite = new Composite(area, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    // Nine equal-width columns, one for each time label in the first row. The slider then spans
    // all nine columns in the row below.
    GridLayout gridLayout = new GridLayout(9, true);
    gridLayout.horizontalSpacing = 2;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.verticalSpacing = 0;
    composite.setLayout(gridLayout);

    createTimeLabels(composite);

    scale = new Scale(composite, SWT.NONE);
    // A maximum of 240 split over the eight gaps between nine labels gives 30, which is the page
    // increment.
    scale.setPageIncrement(30);
    scale.setMaximum(240);
    scale.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 9, 1));
    // The stored seconds are converted to a slider position. The minimum is left at its default.
    scale.setSelection(toScaleValue(getAvgRedeployTimeOption().getValue()));
    scale.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateText();
      }
    });

    text = new Label(area, SWT.NONE);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
    // Runs only after the slider has been given its initial position, because it reads that
    // position.
    updateText();

    return area;
  }

  @Override
  protected void buttonPressed(int code) {
    if (code == OK) {
      // The value is read and saved before the base class closes the dialog and disposes the
      // slider.
      getAvgRedeployTimeOption().setValue(fromScaleValue(scale.getSelection()));
    }
    super.buttonPressed(code);
  }

  private Option<Integer> getAvgRedeployTimeOption() {
    return JRebelConfiguration.getDefault().avgRedeployTime();
  }

  private void updateText() {
    int scaleValue = scale.getSelection();
    int seconds = fromScaleValue(scaleValue);
    // The seconds come from scaleToSeconds, and asText formats them. For example, the slider's
    // position is what determines the sentence shown.
    text.setText(String.format("Build and redeploy time %s.", TurnaroundTimeSliderOption.asText(seconds)));
  }

  private int toScaleValue(int seconds) {
    return TurnaroundTimeSliderOption.secondsToScale(seconds);
  }

  private int fromScaleValue(int scaleValue) {
    return TurnaroundTimeSliderOption.scaleToSeconds(scaleValue);
  }

  private Composite createCompositeBody(Composite parent) {
    Composite area = new Composite(parent, SWT.NONE);
    GridData containerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    containerLayoutData.minimumWidth = 500;
    area.setLayoutData(containerLayoutData);
    GridLayout containerLayout = new GridLayout(1, false);
    containerLayout.marginTop = 10;
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    containerLayout.verticalSpacing = 20;
    area.setLayout(containerLayout);
    return area;
  }

  private void createTimeLabels(Composite composite) {
    // These labels are only visual marks. The value that is shown and saved always comes from
    // TurnaroundTimeSliderOption.
    String[] times = new String[] {"1s", "30s", "1min", "2min", "3min", "5min", "15min", "30min", "1h"};
    for (String time : times) {
      Label label = new Label(composite, SWT.NONE);
      label.setText(time);
      label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    }
  }

}
