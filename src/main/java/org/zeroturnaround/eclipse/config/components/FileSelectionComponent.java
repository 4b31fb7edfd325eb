/*
 * File picker made of a path text field, a Browse button that opens a FileDialog, and an optional
 * Explore hyperlink that launches the path's parent folder. The controls sit in a three-column
 * grid inside an inner composite that fills this one. Browse seeds the dialog from the current
 * text, or from fileNameWhenEmpty when the text is empty, and writes the chosen file back through
 * setText. The Explore link is enabled only while the text is non-empty, and readOnly and
 * setEnabled both gate the Browse button.
 */
package org.zeroturnaround.eclipse.config.components;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.zeroturnaround.eclipse.ui.RebelImage;

public final class FileSelectionComponent extends Composite {

  /**
   * Created with Display.getCurrent, so the component must be built on the UI thread; the dispose
   * listener disposes the toolkit along with the component.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private final Composite mainComposite;

  private Text txtLocation;
  private ImageHyperlink linkLocation;
  private Button btnBrowse;

  private String[] filterExtensions;
  private String[] filterNames;
  private boolean readOnly;
  private String fileNameWhenEmpty;

  public FileSelectionComponent(Composite parent, int style) {
    this(parent, style, true, true);
  }

  /**
   * The toolkit always creates the child controls. adaptForToolkit only decides whether this
   * composite and its inner composite get toolkit styling and borders.
   */
  public FileSelectionComponent(Composite parent, int style, boolean adaptForToolkit, boolean createExploreButton) {
    super(parent, style);

    addDisposeListener(e -> toolkit.dispose());
    if (adaptForToolkit) {
      toolkit.adapt(this);
      toolkit.paintBordersFor(this);
    }
    mainComposite = adaptForToolkit ? toolkit.createComposite(this) : new Composite(this, SWT.NONE);
    createLayout();

    txtLocation = toolkit.createText(mainComposite, "", SWT.BORDER);
    GridData txtLocationGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    txtLocationGridData.widthHint = 100;
    txtLocation.setLayoutData(txtLocationGridData);
    if (createExploreButton) {
      // Registered only when the link will be created, and linkLocation is assigned further down
      // in this constructor.
      txtLocation.addModifyListener((e) -> {
        linkLocation.setEnabled(txtLocation.getText().length() > 0);
      });
    }

    btnBrowse = toolkit.createButton(mainComposite, "Browse...", SWT.NONE);
    btnBrowse.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        // For example, the text /opt/app/lib/a.jar opens the dialog in /opt/app/lib with a.jar
        // preselected. A bare a.jar has no parent, so a.jar serves as both the filter path and the
        // file name.
        if (txtLocation.getText().length() > 0) {
          File fullPath = new File(txtLocation.getText());
          File parentDir = fullPath.getParentFile();
          String path = (parentDir != null ? parentDir.getPath() : fullPath.getPath());
          String name = fullPath.getName();
          fileDialog.setFilterPath(path);
          fileDialog.setFileName(name);
        } else if (fileNameWhenEmpty != null) {
          fileDialog.setFileName(fileNameWhenEmpty);
        }

        if (filterExtensions != null) {
          fileDialog.setFilterExtensions(filterExtensions);
        }

        if (filterNames != null) {
          fileDialog.setFilterNames(filterNames);
        }

        // open returns null when the dialog is cancelled, which leaves the text unchanged.
        String file = fileDialog.open();
        if (file != null) {
          setText(file);
        }
      }
    });

    if (createExploreButton) {
      linkLocation = toolkit.createImageHyperlink(mainComposite, SWT.NONE);
      linkLocation.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          // A relative path is resolved against the working directory before its parent folder is
          // taken.
          Program.launch (new File(txtLocation.getText()).getAbsoluteFile().getParent());
        }
      });
      linkLocation.setImage(RebelImage.EXPLORE_FOLDER.getImage());
      if (adaptForToolkit) {
        toolkit.paintBordersFor(linkLocation);
      }

      linkLocation.setText("Explore");
      // Starts disabled and is enabled once the text gains content, through the modify listener or
      // setText.
      linkLocation.setEnabled(false);
    }
  }

  /**
   * FillLayout makes the inner composite fill this one, and its three columns hold the text, the
   * button and the link.
   */
  private void createLayout() {
    setLayout(new FillLayout());
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    mainComposite.setLayout(gridLayout);
  }

  public String getText() {
    return txtLocation.getText();
  }

  /**
   * Also updates the Explore link directly; the null check covers components built without it.
   */
  public void setText(String text) {
    txtLocation.setText(text);
    if (linkLocation != null) {
      linkLocation.setEnabled(text != null && text.length() > 0);
    }
  }

  /**
   * Only the text and the Browse button change state, and Browse stays disabled while the
   * component is read-only.
   */
  @Override
  public void setEnabled(boolean enabled) {
    txtLocation.setEnabled(enabled);
    btnBrowse.setEnabled(enabled && !readOnly);
  }

  public String[] getFilterExtensions() {
    return filterExtensions;
  }

  public void setFilterExtensions(String[] fileExtensions) {
    this.filterExtensions = fileExtensions;
  }

  public String[] getFilterNames() {
    return filterNames;
  }

  public void setFilterNames(String[] filterNames) {
    this.filterNames = filterNames;
  }


  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * The text becomes non-editable. Clearing readOnly does not re-enable Browse, which needs a
   * later setEnabled(true).
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    txtLocation.setEditable(!readOnly);
    btnBrowse.setEnabled(!readOnly && btnBrowse.getEnabled());
  }

  public String getFileNameWhenEmpty() {
    return fileNameWhenEmpty;
  }

  public void setFileNameWhenEmpty(String fileNameWhenEmpty) {
    this.fileNameWhenEmpty = fileNameWhenEmpty;
  }

  public Text getLocationText() {
    return txtLocation;
  }


}
