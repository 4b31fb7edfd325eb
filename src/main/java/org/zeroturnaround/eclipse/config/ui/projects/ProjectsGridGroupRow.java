/*
 * Shows a collapsible row for a container project in the projects grid, or, when containerProject
 * is null, a top-level row covering all projects, and drives the ProjectsGridRow instances beneath
 * it. Clicking the title toggles expanded and shows or hides the direct children. The two
 * checkboxes start background Jobs that apply the choice to each descendant simple row in turn;
 * only the top-level row asks for confirmation first. The group checkboxes follow the children:
 * afterChildRowsAdded, called once the children are added, caches the descendant count and
 * subscribes rowChangeListener to each child. updateCheckboxes then recounts the selections
 * whenever a child reports a change.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.eclipse.config.ui.dialog.ConfirmEnableJRebel;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedButton;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextAndStatusLabel;
import org.zeroturnaround.eclipse.config.ui.widgets.Spacer;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * A row in the projects grid for a container project or a group. Contains controls for that container project or group.
 */
class ProjectsGridGroupRow implements IProjectsGridRow {

  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(ProjectsGridGroupRow.class);

  /**
   * Prefixed to the title in updateTitle: ARROW_RIGHT while collapsed, ARROW_DOWN while expanded.
   */
  private static final char ARROW_RIGHT = 0x25b6;
  private static final char ARROW_DOWN = 0x25bc;

  /**
   * A "figure space" is same width as a digit in the font used.
   */
  private static final char FIGURE_SPACE = 8199;

  // container project or group
  private final IProject containerProject;

  /**
   * Starts collapsed and is reset to false whenever this row itself is hidden, so a re-shown group
   * comes back collapsed.
   */
  private boolean expanded = false;

  /**
   * Stays empty for the top-level row, whose containerProject is null.
   */
  private String indent = "";

  private final SpacedTextAndStatusLabel textCell;

  /**
   * Fills the grid column where ProjectsGridRow places its edit icon, so both row kinds add four
   * controls in the same order.
   */
  private Spacer spacer;

  private final SpacedButton jrebelEnabledCheckbox;

  private final SpacedButton remoteServerSupportEnabledCheckbox;

  /**
   * Number of simple rows under this group at any depth, cached by afterChildRowsAdded and zero
   * until then; it is the progress total for the jobs and the threshold for the grayed state in
   * updateCheckboxes.
   */
  private int cumulativeSimpleChildProjectsCount;

  /**
   * Direct children only, both simple rows and nested groups, filled through addChildRow.
   */
  private final List<IProjectsGridRow> childRows = new LinkedList<>();

  ProjectsGridGroupRow(Composite parent, IProject containerProject, int indentLevel) {
    this.containerProject = containerProject;

    textCell = new SpacedTextAndStatusLabel(parent);
    if (containerProject != null) {
      // Adds a figure space and a space twice per level, so level 1 gives two pairs and level 2
      // gives four; ProjectsGridRow indents with the same character, so titles line up.
      indent = StringUtils.repeat("" + FIGURE_SPACE + " ", indentLevel * 2);
      updateTitle();

      // Only rows with a container project react to clicks; the top-level row never toggles its
      // children here.
      textCell.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseUp(MouseEvent event) {
          // Flips the expansion and hides or shows the direct children, and nested groups collapse
          // themselves when hidden; it then redraws the arrow and reports the layout change to the
          // scrolled parent.
          expanded = !expanded;
          setChildrenHidden(!expanded);
          updateTitle();
          ScrollBars.contentsChanged(parent);
        }
      });
    }

    spacer = new Spacer(parent, 1);

    jrebelEnabledCheckbox = new SpacedButton(parent, SWT.CHECK, "Enable or disable JRebel. Generates or removes rebel.xml.");
    jrebelEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        enableDisableJRebel();
      }
    });

    remoteServerSupportEnabledCheckbox = new SpacedButton(parent, SWT.CHECK,
      "Enable or disable JRebel remote server support. Generates or removes rebel-remote.xml.");
    remoteServerSupportEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        enableDisableRemoteServerSupport();
      }
    });

    // Assigned before the dispose listener, so the lambda below removes the same instance that
    // afterChildRowsAdded registered on each descendant.
    rowChangeListener = this::updateCheckboxes;
    // On parent disposal every descendant simple row drops this listener, so later child changes
    // no longer call updateCheckboxes here.
    parent.addDisposeListener(e -> cumulativeSimpleChildRowsStream().forEach(c -> c.removeSelectionChangedListener(rowChangeListener)));
  }

  /**
   * Runs on the UI thread from the checkbox event: it clears the previous message, reads the new
   * state and, if confirmation is refused, puts the checkbox back; setSelection fires no selection
   * event, so this does not re-enter.
   */
  private void enableDisableJRebel() {
    textCell.setSuccessMessage("");
    final boolean enableJRebel = jrebelEnabledCheckbox.getSelection();

    if (!confirmJRebel(enableJRebel)) {
      jrebelEnabledCheckbox.setSelection(!enableJRebel);
      return;
    }

    // The job captures enableJRebel, so a later click cannot alter a change already running.
    Job job = new Job("JRebel project state change") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        enableDisableJRebel(enableJRebel, monitor);
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  /**
   * Runs in the job thread. Each descendant is called with interactive false, so it shows no
   * message of its own, and it skips projects already in the requested state. Progress advances
   * one unit per row, for example 3 of 3. The group's own message is set last, through the UI
   * thread.
   */
  private void enableDisableJRebel(boolean enableJRebel, IProgressMonitor monitor) {
    monitor.beginTask("Starting", cumulativeSimpleChildProjectsCount);
    cumulativeSimpleChildRowsStream().forEach(c -> {
          monitor.setTaskName("project: " + c.getProjectName());
          c.enableDisableJRebel(enableJRebel, false, monitor);
          monitor.worked(1);
        }
    );
    if (enableJRebel) {
      setSuccessMessage("Redeploy project to apply configuration.");
      consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", "all projects");
    } else {
      setSuccessMessage("JRebel disabled");
    }
  }

  /**
   * Same flow as enableDisableJRebel for the remote server support checkbox, using confirmRemote
   * and its own job.
   */
  private void enableDisableRemoteServerSupport() {
    textCell.setSuccessMessage("");
    final boolean enableRemoteServerSupport = remoteServerSupportEnabledCheckbox.getSelection();

    if (!confirmRemote(enableRemoteServerSupport)) {
      remoteServerSupportEnabledCheckbox.setSelection(!enableRemoteServerSupport);
      return;
    }

    Job job = new Job("JRebel remote server support state change") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        enableDisableJRebelRemoting(enableRemoteServerSupport, monitor);
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  /**
   * Same per-row loop as the JRebel variant; a child that enables remote support also enables
   * JRebel for its project inside its own call.
   */
  private void enableDisableJRebelRemoting(boolean enableRemoteServerSupport, IProgressMonitor monitor) {
    monitor.beginTask("Starting", cumulativeSimpleChildProjectsCount);
    cumulativeSimpleChildRowsStream().forEach(c -> {
          monitor.setTaskName("project: " + c.getProjectName());
          c.enableDisableRemoteServerSupport(enableRemoteServerSupport, false, monitor);
          monitor.worked(1);
        }
    );
    if (enableRemoteServerSupport) {
      setSuccessMessage("Redeploy project to apply configuration.");
      consoleLog.info("Remote enabled for project {}. Redeploy project to apply configuration.", "all projects");
    } else {
      setSuccessMessage("Remote server support disabled");
    }
  }

  /**
   * All descendants, including the children of nested groups, must be in place, because both the
   * count and the subscriptions come from the descendant stream at call time; each call adds
   * rowChangeListener again to every descendant.
   */
  void afterChildRowsAdded() {
    cumulativeSimpleChildProjectsCount = (int)cumulativeSimpleChildRowsStream().count();
    cumulativeSimpleChildRowsStream().forEach(c -> c.addSelectionChangedListener(rowChangeListener));
    updateCheckboxes();
  }

  /**
   * Marshals to the UI thread because it is called from job threads.
   */
  private void setSuccessMessage(String successMessage) {
    EclipseUtil.runInUiThread(() -> {
      textCell.setSuccessMessage(successMessage);
    });
  }

  private final ProjectsGridRow.SelectionChangeListener rowChangeListener;

  /**
   * Each box is checked if at least one descendant is checked, and grayed if only some are. With 5
   * rows, 0 checked gives unchecked, 2 gives checked and grayed, and 5 gives checked and not
   * grayed. With no descendants the box stays unchecked.
   */
  private void updateCheckboxes() {
    // update jrebel enabled checkboxes
    {
      long countJRebelEnabled = cumulativeSimpleChildRowsStream().filter(c -> c.getJRebelEnabledCheckboxSelection()).count();
      jrebelEnabledCheckbox.setSelection(countJRebelEnabled > 0);
      jrebelEnabledCheckbox.setGrayed(countJRebelEnabled > 0 && countJRebelEnabled < cumulativeSimpleChildProjectsCount);
    }
    {
      long countRemoteServerSupportEnabled = cumulativeSimpleChildRowsStream().filter(c -> c.getRemoteServerSupportCheckboxSelection()).count();
      remoteServerSupportEnabledCheckbox.setSelection(countRemoteServerSupportEnabled > 0);
      remoteServerSupportEnabledCheckbox.setGrayed(countRemoteServerSupportEnabled > 0 && countRemoteServerSupportEnabled < cumulativeSimpleChildProjectsCount);
    }

  }

  /**
   * Container rows go ahead without asking. Only the top-level row, whose containerProject is
   * null, opens a dialog, and its answer decides whether the job runs.
   */
  private boolean confirmJRebel(boolean state) {
    if (containerProject != null) {
      return true;
    }

    if (state) {
      return ConfirmEnableJRebel.open(textCell.getShell(), "Enable JRebel", "Enabling JRebel for all projects might take some time.");
    }
    return MessageDialog.openQuestion(textCell.getShell(), "Disable JRebel", "Are you sure you want to disable JRebel for all projects?");
  }

  private boolean confirmRemote(boolean state) {
    if (containerProject != null) {
      return true;
    }

    if (state) {
      return ConfirmEnableJRebel.open(textCell.getShell(), "Enable JRebel remote server support", "Enabling JRebel remote server support for all projects might take some time.");
    }
    return MessageDialog.openQuestion(textCell.getShell(), "Disable JRebel remote server support",
        "Are you sure you want to disable JRebel Remote server support for all projects?");
  }

  /**
   * Updates neither the count nor the listeners; afterChildRowsAdded must follow.
   */
  public void addChildRow(IProjectsGridRow row) {
    childRows.add(row);
  }

  public IProject getContainerProject() {
    return containerProject;
  }

  @Override
  public void setHidden(boolean hidden) {
    // Setting exclude as well as visibility makes GridLayout leave hidden controls out of the
    // layout, so they leave no gap; every control here must carry GridData, or the cast fails.
    for (Control control : new Control[] {textCell, spacer, jrebelEnabledCheckbox, remoteServerSupportEnabledCheckbox}) {
      control.setVisible(!hidden);
      GridData layoutData = (GridData)control.getLayoutData();
      layoutData.exclude = hidden;
    }

    // Only hiding cascades: it collapses this group and hides its children recursively. Showing
    // reveals just this row, and the children stay hidden until the title is clicked.
    if (hidden) {
      expanded = !hidden;
      updateTitle();
      setChildrenHidden(hidden);
    }
  }

  void setChildrenHidden(boolean hidden) {
    for (IProjectsGridRow row : childRows) {
      row.setHidden(hidden);
    }
  }

  /**
   * Returns stream of 'simple' child data rows for this group. Group rows are not included.
   */
  private Stream<ProjectsGridRow> cumulativeSimpleChildRowsStream() {
    // Flattens depth-first: children [r1, group[r2, r3]] yield r1, r2, r3. Any child that is not a
    // group is cast to ProjectsGridRow.
    return childRows.stream().flatMap(c ->
      c instanceof ProjectsGridGroupRow
        ? ((ProjectsGridGroupRow)c).cumulativeSimpleChildRowsStream()
        : Stream.of((ProjectsGridRow)c));
  }

  private void updateTitle() {
    // Built from the indent, the arrow for the current expanded state and the project name.
    textCell.setText(indent + (expanded ? ARROW_DOWN : ARROW_RIGHT) + " " + containerProject.getName());
  }
}
