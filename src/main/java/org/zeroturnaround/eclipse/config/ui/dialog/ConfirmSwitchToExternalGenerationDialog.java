/*
 * Asks the user to confirm switching a list of projects to external rebel.xml generation.
 * openQuestion builds the dialog, and JFace then calls createMessageArea. That method draws the
 * image, a message whose wording follows the project count, and a scrollable list of project names
 * from the nested grid class. The list's height follows the dialog's computed size up to a cap,
 * and only Proceed returns true.
 */
package org.zeroturnaround.eclipse.config.ui.dialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextLabel;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public class ConfirmSwitchToExternalGenerationDialog extends MessageDialog {

  /**
   * Index 0 is Proceed, which openQuestion treats as confirmation; it is also the default button
   * passed to the super constructor.
   */
  private final static String[] buttons = new String[]{"Proceed", IDialogConstants.CANCEL_LABEL};

  private final List<EclipseIdeProject> modules;

  private ConfirmSwitchToExternalGenerationDialog(Shell shell, List<EclipseIdeProject> modules) {
    // The message is null because createMessageArea writes its own formatted text instead of the
    // standard message label.
    super(shell, "Confirm switching projects to external rebel.xml generation", RebelImage.JREBEL.getImage(), null, MessageDialog.WARNING, buttons, 0);
    this.modules = modules;
  }

  /**
   * Overridden to replace the plain message label with partly bold, count-dependent text and the
   * project list.
   */
  @Override
  protected Control createMessageArea(Composite composite) {
    Image image = getImage();
    if (image != null) {
      imageLabel = new Label(composite, SWT.NULL);
      // Maps the image's transparent colour to the label background so transparent areas blend in.
      image.setBackground(imageLabel.getBackground());
      imageLabel.setImage(image);
      GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
    }

    // For example, one project gives "this 1 project" and three give "these 3 projects"; that
    // phrase is the bold part of the sentence.
    int count = modules.size();
    String projectText = "project" + (count == 1 ? "" : "s");
    String thisThese = count == 1 ? "this" : "these";
    new ZtLabel(composite).text("Are you sure you want to switch ").macSafeBold(String.format("%s %d %s", thisThese, count, projectText)).text(" to external rebel.xml").newline().newline().text("generation? This might take some time.");

    createModulesList(composite);
    return composite;
  }

  private void createModulesList(Composite composite) {
    Composite parent = new Composite(composite, SWT.NONE);
    parent.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    parent.setLayout(new GridLayout(1, false));
    // Builds the scrollable name list inside the message area's composite.
    new IdeGenerationProjectsGrid(composite, modules);
  }

  /**
   * Opens the dialog modally; returns true only for Proceed, and false for Cancel or closing the
   * window.
   */
  public static boolean openQuestion(Shell shell, List<EclipseIdeProject> modules) {
    ConfirmSwitchToExternalGenerationDialog dialog = new ConfirmSwitchToExternalGenerationDialog(shell, modules);
    int button = dialog.open();
    if (button == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds a vertically scrolling column of project names with a height limit, inside a
   * margin-free wrapper.
   */
  private static class IdeGenerationProjectsGrid {
    private IdeGenerationProjectsGrid(Composite parent, List<EclipseIdeProject> modules) {
      Composite container = createThinChild(parent);
      ScrollBars scrollBars = new ScrollBars(container, SWT.V_SCROLL);
      Composite scrolledSpace = scrollBars.content;
      // One label per project, in list order; an empty list leaves the scroll area blank.
      for (EclipseIdeProject module : modules) {
        new SpacedTextLabel(scrolledSpace, SWT.BEGINNING).setText(module.getName());
      }

      GridData data = new GridData(SWT.NONE);
      // calculating height dynamically, capped at 200
      data.heightHint = Math.min(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT).y - 100, 200);
      container.setLayoutData(data);
      // Called once the labels and the height hint are in place, when the scrolled content is
      // complete.
      scrollBars.contentsChanged();
    }

    /**
     * Zero spacing and margins keep the wrapper from adding space around the scroll area.
     */
    private Composite createThinChild(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      container.setLayout(layout);
      return container;
    }
  }
}
