/*
 * Builds a form-styled panel where the user sets an average redeploy time on a slider, with
 * time-saved statistics shown beneath it. The constructor lays out a two-column grid. It holds a
 * caption, then a nine-column strip of time marks above a slider and a value label, then a
 * disabled wrapping text field. The slider and the value label are tied to the configuration's
 * redeploy-time option through one shared binding context, which dispose releases. The statistics
 * text is fetched off the UI thread and written back only if the text field still exists.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;
import org.zeroturnaround.eclipse.common.options.BindingContext;
import org.zeroturnaround.eclipse.common.options.OptionBinding;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeSavedStats;

public final class StatisticsSection extends Composite {

  /**
   * The toolkit uses the current thread's display, so the section must be built on the UI thread;
   * the dispose listener below frees it with this composite.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private final Composite mainComposite;

  /**
   * Collects every binding made in the constructor so that dispose can remove them all in one
   * call.
   */
  private BindingContext context = new BindingContext();

  private Text text;

  public StatisticsSection(Composite parent, int style, final IRebelConfigView configView) {
    super(parent, style);

    final JRebelConfiguration configuration = configView.getConfiguration();

    // Wraps the configuration's average redeploy time as the option the slider is bound to below.
    TurnaroundTimeSliderOption turnaroundTimeOpt = new TurnaroundTimeSliderOption(configuration.avgRedeployTime());

    // Registered before any widget is created, so the toolkit's resources are freed whenever this
    // section is disposed.
    addDisposeListener(e -> toolkit.dispose());
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new FillLayout());

    mainComposite = toolkit.createComposite(this);
    mainComposite.setLayout(new GridLayout(2, false));

    // time until redeploy
    toolkit.createLabel(mainComposite, "Time it takes you to redeploy", SWT.NONE);

    Composite composite = toolkit.createComposite(mainComposite, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(composite);
    // Nine equal-width columns, one per mark from createTimeLabels; the slider and value label
    // below each span all nine.
    GridLayout gridLayout = new GridLayout(9, true);
    gridLayout.horizontalSpacing = 2;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.verticalSpacing = 0;
    composite.setLayout(gridLayout);

    createTimeLabels(composite);

    final Scale scale = new Scale(composite, SWT.NONE);
    // The slider runs from the default minimum of 0 up to 240, paging in steps of 30; how a
    // position maps onto the marks is left to the bound option.
    scale.setPageIncrement(30);
    scale.setMaximum(240);
    scale.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 9, 1));

    OptionBinding.bind(context, scale, (IOption) turnaroundTimeOpt);

    // "5s" is only the initial text; the view binding below renders the option's value into this
    // label through asText.
    final Label valueLabel = toolkit.createLabel(composite, "5s", SWT.NONE);
    GridData valueLabelGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 9, 1);
    valueLabelGridData.horizontalIndent = 10;
    valueLabel.setLayoutData(valueLabelGridData);

    OptionBinding.bindView(context, valueLabel, configuration.avgRedeployTime(), value -> TurnaroundTimeSliderOption.asText(value));

    // A disabled, wrapping display that holds the waiting message until updateStatistics replaces
    // it.
    text = new Text(mainComposite, SWT.WRAP);
    text.setEnabled(false);
    text.setForeground(text.getForeground());
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
    text.setText("Please wait, querying for statistics...");

    // Called last so the text field already exists when the job's UI callback writes to it.
    updateStatistics();
  }

  /**
   * Nine marks fill exactly one row of the nine-column grid, so the slider starts on the next row
   * beneath them.
   */
  private void createTimeLabels(Composite composite) {
    String[] times = { "1s", "30s", "1min", "2min", "3min", "5min", "15min", "30min", "1h" };

    for (String time : times) {
      toolkit.createLabel(composite, time, SWT.NONE).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    }
  }

  /**
   * Fetches the time-saved statistics in a background job and shows them in the text field.
   */
  private void updateStatistics() {
    new Job("Querying JRebel statistics") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // The query runs in the job's worker thread rather than the UI thread, and two padded line
        // breaks are appended to its text.
        final String stats = TimeSavedStats.getText() + "\n \n ";
        EclipseUtil.runInUiThread(new Runnable() {
          @Override
          public void run() {
            // The section may have been closed while the query ran, and SWT throws when a disposed
            // widget is written to.
            if (!text.isDisposed()) {
              text.setText(stats);
            }
          }
        });
        return Status.OK_STATUS;
      }
    }.schedule();
  }

  @Override
  public void dispose() {
    // Bindings are removed before the widget tree is disposed, so no binding is left pointing at
    // disposed controls.
    context.unbindAll();

    super.dispose();
  }
}
