/*
 * Shows a survey popup asking for a 0–10 recommendation score. It has a custom title row (icon,
 * question and close icon), a row of numbers over eleven radio buttons, scale captions and two
 * painted buttons. Selecting a radio button stores the score in currentRating. "Send feedback"
 * reports that score with the count of sync-enabled remote servers and a plugin version tag,
 * "Don't show again" sets a never-show preference, and both then close the popup. Instances are
 * built only by rescheduleShowing after a delay on the UI thread, and construction and dispose
 * report to NPSStartup.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class NPSNotification extends PopupNotification {

  private static final Log log = Log.getInstance(NPSNotification.class);

  private static final RGB BACKGROUND_GREEN_RGB = new RGB(149, 193, 31);
  private static final RGB DESCRIPTION_GREEN_RGB = new RGB(68, 88, 14);
  private static final RGB SUBMIT_GREEN_RGB = new RGB(48, 63, 10);
  private static final RGB WHITE_RGB = new RGB(255, 255, 255);
  private static final RGB BLACK_RGB = new RGB(0, 0, 0);

  /**
   * The colors are created from Display.getCurrent(), so an instance must be constructed on the UI
   * thread. Each color passes through disposeLater and the returned value is kept.
   */
  private Color backgroundGreen = disposeLater(new Color(Display.getCurrent(), BACKGROUND_GREEN_RGB));
  private Color descriptionGreen = disposeLater(new Color(Display.getCurrent(), DESCRIPTION_GREEN_RGB));
  private Color submitGreen = disposeLater(new Color(Display.getCurrent(), SUBMIT_GREEN_RGB));
  private Color white = disposeLater(new Color(Display.getCurrent(), WHITE_RGB));
  private Color black = disposeLater(new Color(Display.getCurrent(), BLACK_RGB));

  /**
   * -1 means no score has been chosen yet; the submit button ignores clicks until a radio button
   * sets a value from 0 to 10.
   */
  private int currentRating = -1;

  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
  private static final LongPreference PREF_LAST_CLOSE_TIME = prefs.getLongPref("ide.nps.last-close-time", 0L);


  /**
   * Private so that instances come only from rescheduleShowing. The displayed callback fires at
   * construction, before the popup is handed to notifyIfNotOpen.
   */
  private NPSNotification() {
    NPSStartup.onNotificationDisplayed();
    sortingWeight = 200;
  }

  @Override
  public String getTitle() {
    return "";
  }

  @Override
  public int getDisplayTimeInMillis() { return 1000 * 60 * 13; }

  @Override
  public int getDisplayDimmedTimeInMillis() {
    return 1000 * 60 * 10;
  }

  @Override
  public void dispose() {
    // Reports the close before the superclass teardown, so every path that disposes the popup is
    // counted.
    NPSStartup.onNotificationClosed();
    super.dispose();
  }

  @Override
  public Control createContentArea(Composite parent) {
    // Rows are created in display order under the parent. The returned container is a new empty
    // one created after them, not any of the rows.
    createRadioButtonLabels(parent);
    createRadioButtons(parent);
    createRadioButtonDescriptions(parent);

    Composite buttonsContainer = createButtonsContainer(parent);
    createSubmitButton(buttonsContainer);
    createNeverAgainButton(buttonsContainer);

    return createEqualSizeGridContainer(parent, 1, true, true);
  }

  private void createRadioButtonLabels(Composite parent) {
    Composite container = createEqualSizeGridContainer(parent, 11, true, false);

    // Eleven columns, one per score from 0 to 10, matching the eleven radio buttons below so that
    // each number sits over its button.
    for (int i = 0; i <= 10; i++) {
      Composite column = new Composite(container, SWT.NONE);
      column.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      GridLayout layout = new GridLayout(1, true);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      // The last column gets a 2 px right margin; on Mac every column gets 3 px, which also
      // replaces the 2 px of the last one.
      if (i == 10) layout.marginRight = 2;
      if (EnvironmentUtil.isMac()) layout.marginRight = 3;
      column.setLayout(layout);

      Label nr = new Label(column, SWT.NONE);
      nr.setText(String.valueOf(i));
      GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
      nr.setLayoutData(data);
      SWTUtil.setFontSize(nr, 78);
    }
  }

  private void createRadioButtons(Composite parent) {
    Composite container = createEqualSizeGridContainer(parent, 11, true, true);

    for (int i = 0; i <= 10; i++) {
      int rating = i;
      Button button = new Button(container, SWT.RADIO);
      button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
      button.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // SWT also sends a selection event to the radio button that loses its selection.
          // Skipping that event keeps the newly selected button's score.
          if (!button.getSelection()) return;
          currentRating = rating;
        }
      });
    }
  }

  private void createRadioButtonDescriptions(Composite parent) {
    Composite container = createEqualSizeGridContainer(parent, 2, true, false);
    createRadioButtonDescriptionLabel(container, "Not likely at all", SWT.LEFT);
    createRadioButtonDescriptionLabel(container, "Very likely", SWT.RIGHT);
  }

  private void createRadioButtonDescriptionLabel(Composite parent, String text, int horizontalAlignment) {
    Label label = new Label(parent, SWT.NONE);
    label.setLayoutData(new GridData(horizontalAlignment, SWT.CENTER, true, false));
    label.setText(text);
    label.setForeground(descriptionGreen);
    SWTUtil.setFontSize(label, 89);
  }

  private Composite createButtonsContainer(Composite parent) {
    Composite buttonsContainer = createEqualSizeGridContainer(parent, 2, true, true);
    GridLayout buttonsLayout = (GridLayout) buttonsContainer.getLayout();
    buttonsLayout.marginTop = 5;
    return buttonsContainer;
  }

  private void createSubmitButton(Composite container) {
    NpsButton submit = new NpsButton(container, SWT.NONE, "Send feedback", true);
    MouseListener listener = new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        // Only a left-button release with a chosen score submits; releasing over the button while
        // no radio button is selected does nothing.
        if (e.button != 1 || currentRating == -1) {
          return;
        }
        // Send failures are only logged at debug level, so the popup still closes.
        try {
          onSubmit(currentRating);
        } catch (Exception ex) {
          log.debug("Failed to send NPS score", ex);
        }
        NotificationManager.close(NPSNotification.this);
      }
    };
    configureNpsButton(submit, SWT.RIGHT, listener);
  }

  private void createNeverAgainButton(Composite container) {
    NpsButton submit = new NpsButton(container, SWT.NONE, "Don't show again", false);
    MouseListener listener = new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        if (e.button != 1) {
          return;
        }
        log.debug("User asked never to see the NPS notification again");
        NPSStartup.getPrefNeverShow().setValue(true);
        NotificationManager.close(NPSNotification.this);
      }
    };
    configureNpsButton(submit, SWT.LEFT, listener);
  }

  /**
   * Shared setup for both painted buttons: alignment, green colors, bold font, hand cursor, and a
   * hover effect that turns the text black on enter and back to dark green on exit. The click
   * behavior comes from the caller's listener.
   */
  private void configureNpsButton(NpsButton button, int horizontalAlignment, MouseListener listener) {
    button.setLayoutData(new GridData(horizontalAlignment, SWT.CENTER, true, false));
    button.setBackground(backgroundGreen);
    button.setForeground(submitGreen);
    SWTUtil.setFontStyle(button, SWT.BOLD);
    button.setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));

    button.addMouseTrackListener(new MouseTrackAdapter() {

      @Override
      public void mouseEnter(MouseEvent e) {
        button.setForeground(black);
      }

      @Override
      public void mouseExit(MouseEvent e) {
        button.setForeground(submitGreen);
      }
    });
    button.addMouseListener(listener);
  }

  private void onSubmit(int rating) {
    // The report carries the number of remote servers with sync enabled and a tag made of
    // "eclipse_" plus the plugin's numeric version.
    int activeRemoteServerNumber = IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers().size();
    new NPSSender().report(rating, activeRemoteServerNumber, "eclipse_" + PlatformInfo.getJRebelPluginNumericVersion());
  }

  @Override
  protected boolean isSameAs(PopupNotification other) {
    // Any other NPS popup counts as the same, whatever its score state; only the type matters.
    return other instanceof NPSNotification;
  }

  @Override
  protected void createTitleArea(Composite parent) {
    // Replaces the superclass title row with three columns of unequal width: icon, question text
    // and close icon.
    Composite container = createEqualSizeGridContainer(parent, 3, false, false);
    createTitleIcon(container);
    createTitleQuestion(container);
    createTitleExitButton(container);
  }

  private void createTitleIcon(Composite container) {
    new Label(container, SWT.NONE).setImage(RebelImage.JREBEL_WHITE.getImage());
  }

  private void createTitleQuestion(Composite container) {
    Label text = new Label(container, SWT.NONE);
    text.setText("How likely would you be to recommend\nJRebel to a friend or colleague?");
    SWTUtil.setFontStyle(text, SWT.BOLD);
    if (EnvironmentUtil.isLinux()) {
      SWTUtil.setFontSize(text, 85);
    }
    text.setForeground(white);
    text.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
  }

  private void createTitleExitButton(Composite container) {
    SimpleIconButton closeIcon = new SimpleIconButton(
      container,
      getCloseViewImage(),
      () -> NotificationManager.close(this)
    );

    closeIcon.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
  }

  private Image getCloseViewImage() {
    // Looks up a workbench shared image by this key. The image belongs to the workbench, so it is
    // not disposed here.
    String name = "IMG_LCL_CLOSE_VIEW_THIN";
    return PlatformUI.getWorkbench().getSharedImages().getImage(name);
  }

  @Override
  protected void setBackgroundGradient(GC gc) {
    // Using the same color at both ends gives a flat green background.
    gc.setBackground(backgroundGreen);
    gc.setForeground(backgroundGreen);
  }

  /**
   * size is the column count. equalWidth makes every column as wide as the widest, and
   * removeHeightMargin zeroes the layout's top and bottom margin. The container fills the parent's
   * width.
   */
  private Composite createEqualSizeGridContainer(Composite parent, int size, boolean equalWidth, boolean removeHeightMargin) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout containerLayout = new GridLayout(size, equalWidth);
    if (removeHeightMargin) {
      containerLayout.marginHeight = 0;
    }
    container.setLayout(containerLayout);
    return container;
  }

  /**
   * Canvas-based button that paints its own text and, when drawBorder is set, a rounded border;
   * MARGIN is the inset unit.
   */
  private static final class NpsButton extends Canvas {

    private static final int MARGIN = 4;

    private final String text;
    private final boolean drawBorder;

    private NpsButton(Composite parent, int style, String text, boolean drawBorder) {
      super(parent, style);
      this.text = text;
      this.drawBorder = drawBorder;
      addPaintListener(this::paintControl);
    }

    private void paintControl(PaintEvent e) {
      Point rect = this.getSize();
      // Fills the whole area with the background color, then draws the text 8 px (MARGIN * 2) in
      // from the top-left corner.
      e.gc.fillRectangle(0, 0, rect.x, rect.y);
      e.gc.drawText(text, MARGIN * 2, MARGIN * 2);

      if (drawBorder) {
        // The border is inset by MARGIN on each side and shrunk by one more pixel so its right and
        // bottom edges stay inside. At a size of 116 by 31 it starts at (4,4) with width 107 and
        // height 22.
        e.gc.drawRoundRectangle(
          MARGIN, MARGIN,
          (rect.x - MARGIN * 2) - 1,
          (rect.y - MARGIN * 2) - 1,
          MARGIN, MARGIN
        );
      }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
      // Ignores the size hints and measures the text with a temporary GC, disposed right away to
      // free it. It then adds 4 * MARGIN of padding, so text measuring 100 by 15 gives 116 by 31.
      GC gc = new GC(this);
      Point pt = gc.stringExtent(text);
      gc.dispose();
      return new Point(pt.x + 4 * MARGIN, pt.y + 4 * MARGIN);
    }
  }

  public static void rescheduleShowing(long delayMillis) {
    // timerExec must be called on the UI thread, so scheduling goes through runInUiThread. The
    // popup is built only when the timer fires, also on the UI thread, as the color fields
    // require.
    EclipseUtil.runInUiThread(new Runnable() {
      @Override
      public void run() {
        Display.getDefault().timerExec(
          (int) delayMillis,
          () -> NotificationManager.notifyIfNotOpen(new NPSNotification())
        );
      }
    });
  }
}
