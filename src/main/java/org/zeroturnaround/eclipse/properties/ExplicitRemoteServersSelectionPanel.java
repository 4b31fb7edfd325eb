/*
 * A panel for choosing remote servers explicitly, with the view chosen once at construction from
 * whether any instance servers are configured. With none, it shows an italic hint and a hidden
 * error label, and the selection is always empty. Otherwise a checkbox grid lists the servers and
 * tracks each checkbox alongside its server. Every checkbox click re-evaluates the selection and
 * shows the "at least one" warning when nothing is checked. The outer class delegates both public
 * methods to whichever view was chosen.
 */
package org.zeroturnaround.eclipse.properties;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.ui.widgets.JRebelConfigurationGrid;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedButton;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedIcon;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextLabel;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class ExplicitRemoteServersSelectionPanel {

  /**
   * Assigned in every constructor branch, so the delegating methods never find it null.
   */
  private ExplicitRemoteServersList serversPanel;

  public ExplicitRemoteServersSelectionPanel(Composite parent, BaseRemoteModule remotingClientProject) {
    // Tests getInstanceServers, while the grid rows come from getExplicitServersListForUI.
    boolean hasRemoteServers = !IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty();
    if (hasRemoteServers) {
      this.serversPanel = new ExplicitRemoteServersListHasServers(parent, remotingClientProject);
    } else {
      this.serversPanel = new ExplicitRemoteServersListNoServers(parent);
    }
  }

  public List<RemoteServerConfiguration> getSelectedServers() {
    return serversPanel.getSelectedServers();
  }

  public void showNoServersSelectedWarning(boolean visible) {
    serversPanel.showNoServersSelectedWarning(visible);
  }

  /**
   * Shared by both views; the red label is created visible, and each caller hides it straight
   * away.
   */
  private static Label createErrorLabel(Composite parent, String text) {
    Label label = new Label(parent, SWT.NONE);
    label.setText(text);
    label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    return label;
  }

  private static class ExplicitRemoteServersListNoServers implements ExplicitRemoteServersList {

    private final Label errorLabel;

    private ExplicitRemoteServersListNoServers(Composite parent) {
      // Empty labels surround the message and act as filler cells in the parent's layout.
      new Label(parent, SWT.NONE);
      String message = "You have no JRebel remote servers configured. Add servers via\n"
        + "Help > JRebel > Configuration > Remote servers.";
      Label label = new Label(parent, SWT.NONE);
      label.setText(message);
      SWTUtil.setFontStyle(label, SWT.ITALIC);
      new Label(parent, SWT.NONE);

      this.errorLabel = createErrorLabel(parent, "You need to configure a remote server first.");
      this.errorLabel.setVisible(false);
    }

    @Override
    public List<RemoteServerConfiguration> getSelectedServers() {
      return Collections.emptyList();
    }

    @Override
    public void showNoServersSelectedWarning(boolean visible) {
      // Only touches the widget when the requested visibility differs from the current value.
      if (this.errorLabel.getVisible() != visible) {
        this.errorLabel.setVisible(visible);
      }
    }

  }

  static class ExplicitRemoteServersListHasServers implements ExplicitRemoteServersList {

    private final Label errorLabel;
    private final ExplicitRemoteServersSelectionGrid grid;

    private ExplicitRemoteServersListHasServers(Composite parent, final BaseRemoteModule remotingClientProject) {
      Composite composite = createGridComposite(parent);

      Composite errorArea = createGridComposite(composite);
      ((GridLayout)errorArea.getLayout()).marginBottom = 2;
      this.errorLabel = createErrorLabel(errorArea, "At least one server has to be selected.");
      this.errorLabel.setVisible(false);

      // The listener reads the grid field only when a checkbox is clicked, which is after the
      // constructor has assigned it.
      SelectionAdapter selectionListener = createSelectionListener();
      this.grid = new ExplicitRemoteServersSelectionGrid(composite, remotingClientProject, selectionListener);
    }

    private SelectionAdapter createSelectionListener() {
      return new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
          // An empty selection shows the warning, and any checked box hides it, so the label
          // follows the current checkbox state.
          showNoServersSelectedWarning(grid.getSelectedServers().isEmpty());
        }
      };
    }

    /**
     * Creates a one-column composite with zero margins that fills the width and hugs the top. Both
     * the outer area and the error area use it.
     */
    private Composite createGridComposite(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
      composite.setLayoutData(gridData);
      GridLayout layout = new GridLayout(1, false);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      composite.setLayout(layout);
      return composite;
    }

    @Override
    public void showNoServersSelectedWarning(boolean visible) {
      // Uses isVisible, unlike the no-servers view, which uses getVisible.
      if (this.errorLabel.isVisible() != visible) {
        this.errorLabel.setVisible(visible);
      }
    }

    @Override
    public List<RemoteServerConfiguration> getSelectedServers() {
      return grid.getSelectedServers();
    }
  }


  /**
   * A two-column grid with a cloud icon and a "Server" heading as its header row, followed by one
   * checkbox and one name cell per server.
   */
  private static class ExplicitRemoteServersSelectionGrid extends JRebelConfigurationGrid {

    private final List<Row> rows = new ArrayList<>();

    private ExplicitRemoteServersSelectionGrid(
        Composite parent,
        final BaseRemoteModule remotingClientProject,
        SelectionListener selectionListener) {
      super(parent, 2);

      new SpacedIcon(container, RebelImage.JREBEL_CLOUD.getImage(), 22, null);
      new SpacedTextLabel(container, 22).setText("Server");

      IdeModule module = remotingClientProject.getIdeModule();
      // Each pair holds a server on the left and its initial checked state on the right.
      List<Pair<RemoteServerConfiguration, Boolean>> servers = IdeRemoting.getInstance().getConfigurations().getExplicitServersListForUI(module);

      for (Pair<RemoteServerConfiguration, Boolean> serverSelectionPair : servers) {
        SpacedButton syncEnabledCheckbox = new SpacedButton(container, 32, null);
        // Only the initial check state comes from the configuration. Later clicks change the
        // widgets, not the configuration.
        syncEnabledCheckbox.setSelection(serverSelectionPair.getRight());
        syncEnabledCheckbox.addSelectionListener(selectionListener);
        new SpacedTextLabel(container, 22).setText(serverSelectionPair.getLeft().getNameOrUrl());
        rows.add(new Row(syncEnabledCheckbox, serverSelectionPair.getLeft()));
      }
    }

    /**
     * Pairs a checkbox with the server it stands for, so getSelectedServers can map checked boxes
     * back to servers.
     */
    private static class Row {
      final SpacedButton button;
      final RemoteServerConfiguration server;

      Row(SpacedButton button, RemoteServerConfiguration server) {
        this.button = button;
        this.server = server;
      }
    }

    /**
     * Walks the rows in creation order and collects the servers whose boxes are checked. With two
     * rows where only the second is checked, the result holds only the second server.
     */
    private List<RemoteServerConfiguration> getSelectedServers() {
      List<RemoteServerConfiguration> result = new ArrayList<>();

      for (Row row : rows) {
        if (row.button.getSelection()) {
          result.add(row.server);
        }
      }
      return result;
    }
  }

  /**
   * The contract both views satisfy, letting the outer panel delegate without knowing which view
   * it holds.
   */
  private interface ExplicitRemoteServersList {

    List<RemoteServerConfiguration> getSelectedServers();

    void showNoServersSelectedWarning(boolean visible);
  }
}
