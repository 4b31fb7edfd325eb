/*
 * Builds the JRebel project property page that controls how rebel.xml and rebel-remote.xml are
 * generated and where they live. createContents lays out a four-column grid with radio buttons for
 * IDE or external-tool generation, a relative-paths checkbox, and an optional custom directory
 * with browse, reset and validation. Apply/OK goes through saveWithBuild: validate the directory,
 * move existing files to the new location, store the settings, then optionally start
 * RebelXmlGenerationTask. The "Regenerate" button saves without a build and then runs generation
 * itself. Generation callbacks may arrive off the UI thread, so every widget update goes through
 * runInUiThreadIfNotDisposed.
 */
package org.zeroturnaround.eclipse.properties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.wizards.TypedViewerFilter;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.FolderSelectionDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.OpenRebelXmlAction;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.rebelconf.BuildToolUnsupportedException;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationSource;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlGenerationTask;
import org.zeroturnaround.eclipse.nature.rebelconf.RebelXmlLocationCacheUpdateTask;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings("checkstyle:classfanoutcomplexity")
public class JRebelPropertiesPage extends AbstractJRebelPropertiesPage {

  public static final String PAGE_ID = "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage";

  /**
   * Receives diagnostic details, such as stack traces, failed moves and invalid paths.
   */
  private static final Log log = Log.getInstance(JRebelPropertiesPage.class);
  /**
   * Receives the per-project generation progress and failure messages, separate from the
   * diagnostic log.
   */
  private static final Log consolelog = ConsoleLog.getInstance(JRebelPropertiesPage.class);

  /**
   * Only meaningful for IDE generation, so it is enabled only while the IDE radio button is
   * selected.
   */
  private Button useRelativePaths;

  private Button customXmlDirectoryEnabled;
  private Text customDirectoryPath;
  /**
   * Red label under the directory row; it is cleared on every edit of the path text and whenever
   * the override is switched off.
   */
  private Label customDirectoryError;

  private Button ideGenerationButton;
  private Button externalGenerationButton;
  /**
   * Shows generation progress, success or failure, despite its name, in blue or red.
   */
  private Label generationError;
  private Button generateButton;

  @SuppressWarnings({"checkstyle:magicnumber"})
  @Override
  protected Control createContents(Composite parent) {
    // Every full-width row below spans all 4 columns, so each widget sits on its own line in
    // creation order.
    Composite group = new Composite(parent, SWT.NONE);
    group.setLayout(new GridLayout(4, false));
    group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    FormToolkit toolkit = createToolkit(group);

    // Any failure, including an IllegalStateException from getDefaultXmlDirectory, is logged and
    // the partly built group is still returned, so the dialog opens.
    try {

      Label title = new Label(group, SWT.NONE);
      title.setText("Generation of JRebel configuration files");
      title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
      SWTUtil.setFontStyle(title, SWT.BOLD);

      Label separator = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL);
      separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

      addDescriptionLabels(group);

      addBreakLabel(group);

      addIdeExternalButtons(group);

      addBreakLabel(group);

      addCustomXmlDirectoryBlock(toolkit, group);

      addRegenerateAndOpenRebelXMLButtonSection(group);

      // Must run after addIdeExternalButtons, which creates useRelativePaths; it sets the
      // checkbox's initial enabled state from the saved generation type.
      onGenerationButtonChange();

    } catch (Exception e) {
      log.error("Unable to create property page", e);
    }

    return group;
  }

  private void addRegenerateAndOpenRebelXMLButtonSection(Composite parent) {
    Composite outer = new Composite(parent, SWT.NONE);
    outer.setLayout(new RowLayout());
    outer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));

    addGenerateButton(outer);
    addOpenXmlButton(outer);
  }

  /**
   * The toolkit is disposed together with the composite, so the caller does not own it beyond this
   * page.
   */
  private FormToolkit createToolkit(Composite composite) {
    FormToolkit toolkit = new FormToolkit(composite.getDisplay());
    composite.addDisposeListener(e -> toolkit.dispose());
    toolkit.setBackground(composite.getBackground());
    toolkit.adapt(composite);
    toolkit.paintBordersFor(composite);
    return toolkit;
  }

  private void addDescriptionLabels(Composite parent) {
    // rebel.xml
    new ZtLabel(parent).bold("rebel.xml").text("is a mappings file that defines workspace resources that JRebel will monitor and reload.")
      .newline()
      .bold("rebel-remote.xml").text("is a marker file that helps to identify projects on the remote server.");
  }

  @SuppressWarnings("checkstyle:magicnumber")
  private void addIdeExternalButtons(Composite parent) {
    // The two radio buttons share the parent, so SWT keeps exactly one of them selected.
    ideGenerationButton = new Button(parent, SWT.RADIO);
    ideGenerationButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    ideGenerationButton.setText("Generate rebel.xml by IDE plugin (recommended)");
    // One stored generation type drives both radio buttons, so they always start in opposite
    // states.
    boolean isIdeGeneration = getIdeModule().isIdeRebelXmlGenerationType();
    ideGenerationButton.setSelection(isIdeGeneration);

    // Created between the two radios so the indented checkbox appears directly under the IDE
    // option.
    createRelativePathsButton(parent);

    externalGenerationButton = new Button(parent, SWT.RADIO);
    externalGenerationButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    externalGenerationButton.setText("Generate rebel.xml by external build tool");
    externalGenerationButton.setSelection(!isIdeGeneration);

    generationError = new Label(parent, SWT.NONE);
    generationError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

    SelectionAdapter radioListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A radio switch fires for both the deselected and the newly selected button; reacting
        // only to the selected one runs the update once per switch.
        if (((Button) e.getSource()).getSelection()) {
          onGenerationButtonChange();
        }
      }
    };

    ideGenerationButton.addSelectionListener(radioListener);
    externalGenerationButton.addSelectionListener(radioListener);
  }

  private void onGenerationButtonChange() {
    boolean enabled = ideGenerationButton.getSelection();
    useRelativePaths.setEnabled(enabled);
  }

  @SuppressWarnings("checkstyle:magicnumber")
  private void createRelativePathsButton(Composite parent) {
    useRelativePaths = new Button(parent, SWT.CHECK);
    GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
    // Indents the checkbox by 20 pixels to show it belongs to the IDE option above.
    layoutData.horizontalIndent = 20;
    useRelativePaths.setLayoutData(layoutData);
    useRelativePaths.setText("Use relative paths in rebel.xml");
    useRelativePaths.setSelection(getJRebelProject().useRelativePaths().get(getProject()));
  }

  @SuppressWarnings("checkstyle:magicnumber")
  private void addCustomXmlDirectoryBlock(FormToolkit toolkit, Composite parent) {
    // Default directory label
    new ZtLabel(parent).text("Default configuration file location: ").bold(getRelativeDefaultXmlDirectory());

    // Enable/disable directory input
    customXmlDirectoryEnabled = addCustomXmlDirectoryEnabledButton(parent);

    // Directory location label
    addCustomDirectoryLabel(parent);

    // Text field to select custom directory
    customDirectoryPath = addCustomXmlDirectoryText(parent);

    // "Explore" to open folder chooser
    ImageHyperlink lnkOpenDir = addDirectoryChooserLink(toolkit, parent);

    // Restore to default directory
    Hyperlink lnkResetDir = addDirectoryResetLink(toolkit, parent);

    // Custom directory error
    customDirectoryError = addCustomDirectoryErrorLabel(parent);

    // The controls enabled and disabled with the override checkbox; the error label is listed here
    // but handled separately by the listener.
    List<Control> controls = Arrays.asList(
        customDirectoryPath,
        lnkOpenDir,
        lnkResetDir,
        customDirectoryError);

    addCustomDirectoryEnabledListener(customXmlDirectoryEnabled, controls);
  }

  private Label addCustomDirectoryErrorLabel(Composite parent) {
    Label labelCustomDirectoryError = new Label(parent, SWT.NONE);
    labelCustomDirectoryError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
    labelCustomDirectoryError.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    return labelCustomDirectoryError;
  }

  private Button addCustomXmlDirectoryEnabledButton(Composite parent) {
    Button button = new Button(parent, SWT.CHECK);
    button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    button.setText("Override configuration file location (relative to project root):");
    button.setToolTipText("Override only when rebel.xml/rebel-remote.xml are not copied to JAR/WAR from the default location.");
    button.setSelection(hasCustomRebelXmlDirectory());
    return button;
  }

  private void addCustomDirectoryLabel(Composite parent) {
    Label labelCustomDirectory = new Label(parent, SWT.NONE);
    labelCustomDirectory.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
    labelCustomDirectory.setText("Select a project folder from where the configuration files will be copied into JAR/WAR upon build.");
  }

  private Text addCustomXmlDirectoryText(Composite parent) {
    Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    // Spans 2 columns so the Explore and Restore links, 1 column each, complete the 4-column row.
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // The initial text is set before the modify listener is attached, while customDirectoryError
    // is still unassigned.
    text.setText(getCustomXmlDirectoryPathOrDefault());
    text.addModifyListener(e -> customDirectoryError.setText(""));
    return text;
  }

  private ImageHyperlink addDirectoryChooserLink(FormToolkit toolkit, Composite parent) {
    ImageHyperlink link = toolkit.createImageHyperlink(parent, SWT.SINGLE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    link.setImage(RebelImage.EXPLORE_FOLDER.getImage());
    link.setText("Explore");
    link.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        browseForDirectory();
      }
    });
    return link;
  }

  private Hyperlink addDirectoryResetLink(FormToolkit toolkit, Composite parent) {
    Hyperlink link = toolkit.createHyperlink(parent, null, SWT.SINGLE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    link.setText("Restore default");
    link.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Only resets the text to the default folder; the override checkbox stays as it is.
        customDirectoryPath.setText(getRelativeDefaultXmlDirectory());
      }
    });
    return link;
  }

  private void addCustomDirectoryEnabledListener(Button enableButton, List<Control> controls) {
    Runnable pathEnabledListener = new Runnable() {
      @Override
      public void run() {
        boolean selected = enableButton.getSelection();
        for (Control ctr : controls) {
          // The error label is never disabled; instead its text is cleared when the override is
          // switched off.
          if (ctr == customDirectoryError) {
            // do it at the end
            continue;
          }
          ctr.setEnabled(selected);
        }
        if (!selected) {
          customDirectoryError.setText("");
        }
      }
    };

    // Runs once immediately so the controls match the checkbox's initial state, then again on
    // every selection change.
    pathEnabledListener.run();

    enableButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        pathEnabledListener.run();
      }
    });
  }

  private void addGenerateButton(Composite parent) {
    generateButton = new Button(parent, SWT.NONE);
    generateButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        generateRebelXml();
      }
    });
    generateButton.setText("Regenerate XML configuration");
    // The tooltip notes that regeneration resets to default settings.
    generateButton.setToolTipText("Regenerate rebel.xml and rebel-remote.xml. Resets to default settings.");
  }

  private void addOpenXmlButton(Composite parent) {
    Button button = new Button(parent, SWT.NONE);
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        showRebelXmlContent();
      }
    });
    button.setText("Open rebel.xml");
  }

  @SuppressWarnings("checkstyle:magicnumber")
  private void addBreakLabel(Composite parent) {
    Label label = new Label(parent, SWT.NONE);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
  }

  private void showRebelXmlContent() {
    OpenRebelXmlAction.openRebelXml(getProject());
  }

  private boolean validateCustomDirectory() {
    // With the override off the text field is ignored, so any content is accepted.
    if (!customXmlDirectoryEnabled.getSelection()) {
      // validation is disabled
      return true;
    }

    // A value equal to the stored setting is accepted without checks, even if the folder has since
    // disappeared.
    if (customDirectoryHasNotChanged()) {
      return true;
    }

    String message = getCustomDirectoryError();
    customDirectoryError.setText(message);
    // An empty message from getCustomDirectoryError means the path is valid.
    return StringUtils.isBlank(message);
  }

  private boolean customDirectoryHasNotChanged() {
    // Compares the text with the saved custom path when the override is on and a path is saved,
    // otherwise with the default folder; e.g. saved "src/main/resources", override on, same text
    // gives true.
    return customDirectoryPath.getText().equals(getCustomXmlDirectoryPath(customXmlDirectoryEnabled.getSelection()));
  }

  private String getCustomDirectoryError() {

    IResource path;
    try {
      // Any exception while resolving the text is reported as an invalid relative path instead of
      // being propagated.
      path = getCustomDirectoryPath();
    } catch (Exception e) {
      log.info("Invalid custom path: {}", customDirectoryPath.getText(), e);
      return "Please specify path relative to project root.";
    }

    // The checks run in order and the first failure wins: existence, container type, then not
    // being an output folder.
    if (!path.exists()) {
      return "Specified folder does not exist!";
    }

    if (path.getType() != IResource.FOLDER && path.getType() != IResource.PROJECT) {
      return "Specified path does not point to directory!";
    }

    // Output folders are rejected because build cleaning would delete the configuration files
    // placed there.
    if (getProjectOutputFolders(getProject()).contains(path)) {
      return "Cleaned folders should not be used for JRebel configuration files.";
    }

    return "";
  }

  private IContainer getCustomDirectoryPath() {
    String path = customDirectoryPath.getText();
    // An empty path means the project root; browseForDirectory also yields an empty string when
    // the project itself is chosen.
    if (path.isEmpty()) {
      return getProject();
    }
    return getProject().getFolder(path);
  }

  private void browseForDirectory() {
    IProject project = getProject();
    IWorkspaceRoot root = project.getWorkspace().getRoot();
    // Resolves the current text against the project's workspace path to preselect it; findMember
    // gives null if nothing exists there.
    IResource initial = root.findMember(project.getFullPath().append(customDirectoryPath.getText()));
    FolderSelectionDialog dialog = new FolderSelectionDialog(getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
    dialog.setTitle("Choose rebel.xml generation folder");
    // The tree is rooted at the workspace, but createFilter hides other projects so only this
    // project can be picked.
    dialog.setInput(root);
    dialog.setInitialSelection(initial);
    dialog.addFilter(createFilter());
    dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
    if (dialog.open() == Window.OK) {
      IContainer result = (IContainer) dialog.getFirstResult();
      // Stored as a project-relative portable path with forward slashes, the same form
      // getRelativeDefaultXmlDirectory produces.
      String selectedPath = result.getProjectRelativePath().toPortableString();
      customDirectoryPath.setText(selectedPath);
    }
  }

  private ViewerFilter createFilter() {
    IProject project = getProject();
    IWorkspaceRoot root = project.getWorkspace().getRoot();
    // Starts with every workspace project, then removes this one, leaving only foreign projects to
    // hide.
    Set<IContainer> rejectedElements = new HashSet<>(Arrays.asList(root.getProjects()));
    rejectedElements.remove(project);
    rejectedElements.addAll(getProjectOutputFolders(project));
    // Only projects and folders pass the type filter, so files never appear in the chooser.
    Class<?>[] acceptedTypes = new Class[] {
      IProject.class,
      IFolder.class
    };
    return new TypedViewerFilter(acceptedTypes, rejectedElements.toArray());
  }

  private Set<IContainer> getProjectOutputFolders(IProject project) {

    // A LinkedHashSet drops duplicates when several classpath entries share one output folder.
    Set<IContainer> outFolders = new LinkedHashSet<>();

    IJavaProject javaProject = getJavaProject(project);

    if (javaProject != null) {
      try {
        outFolders.add(getOutputContainer(project, javaProject.getOutputLocation()));
        for (IClasspathEntry cp : javaProject.getResolvedClasspath(true)) {
          // Entries without their own output location give null here; those nulls are removed
          // before returning.
          outFolders.add(getOutputContainer(project, cp.getOutputLocation()));
        }
      } catch (CoreException e) {
        // On failure the set keeps whatever was collected plus the default folders below.
        log.warn(e);
      }
    }

    for (String folder : ProjectHelper.DEFAULT_OUT_FOLDERS) {
      outFolders.add(project.getFolder(folder));
    }

    // Drops the null produced by locations that are unset or do not exist in the workspace.
    outFolders.remove(null);
    return outFolders;
  }

  public IContainer getOutputContainer(IProject project, IPath outputLocation) {
    if (outputLocation == null) {
      return null;
    }

    // outputLocation is a workspace-absolute path, so the lookup goes through the workspace root
    // rather than the project.
    return (IContainer) project.getWorkspace().getRoot().findMember(outputLocation);
  }

  private boolean hasCustomRebelXmlDirectory() {
    JRebelProject project = getJRebelProject();
    return project.hasCustomXmlDirectory().get(project.getProject());
  }

  private String getCustomXmlDirectoryPathOrDefault() {
    String path = getSavedCustomRebelXmlDirectory();
    // Unlike getCustomXmlDirectoryPath, this ignores whether the override is enabled, so a
    // previously saved path is shown even when the checkbox starts unchecked.
    return path == null ? getRelativeDefaultXmlDirectory() : path;
  }

  private String getCustomXmlDirectoryPath(boolean customXmlDirectoryEnabled) {
    String path = getSavedCustomRebelXmlDirectory();
    if (customXmlDirectoryEnabled && path != null) {
      return path;
    }
    return getRelativeDefaultXmlDirectory();
  }

  private String getSavedCustomRebelXmlDirectory() {
    return getJRebelProject().customXmlDirectoryPath().get(getProject());
  }

  private String getRelativeDefaultXmlDirectory() {
    // Turns the generator's chosen source folder into the project-relative, forward-slash form
    // used in the text field.
    return getDefaultXmlDirectory().getProjectRelativePath().toPortableString();
  }

  private void generateRebelXml() {
    log.info("clicked on GenerateNow button");

    // Captured before saving because saveProperties stores the new type, after which the
    // comparison would always report no change.
    boolean rebelXmlGenerationTypeChanged = isRebelXmlGenerationTypeChanged();

    // Saves without starting a build, since this method runs generation itself below; a failed
    // validation or save aborts here.
    if (!saveWithBuild(false)) {
      // save not successful
      return;
    }

    EclipseIdeProject module = getIdeModule();

    consolelog.info("Generating XML configuration for project {}...", module.getName());
    // Disables the Regenerate button until the listener reports success or failure.
    updateGenerateRebelXmlUI("Generating XML configuration files ...", SWT.COLOR_BLUE, false);

    Runnable builRebelXml = () -> {
      // Moving files reads widget state, so it runs synchronously on the UI thread even when this
      // runnable executes elsewhere.
      Display.getDefault().syncExec(this::moveExistingFilesWithoutCheck);
      RebelXmlGenerationTask.buildRebelXml(//
        module, createRebelXmlGenerationListener(module.getName()), false, rebelXmlGenerationTypeChanged);
    };

    if (hasCustomRebelXmlDirectory()) {
      builRebelXml.run();
    } else {
      // Without a custom directory the location cache is refreshed first, then the old rebel.xml
      // is deleted and the text field reset to the default before generating.
      RebelXmlLocationCacheUpdateTask.updateRebelXmlLocationCacheForProject(module, it -> {
        removeExistingRebelXml();
        runInUiThreadIfNotDisposed(() -> customDirectoryPath.setText(getCustomXmlDirectoryPath(false)));
        builRebelXml.run();
      });
    }
  }

  private void removeExistingRebelXml() {
    // ProjectHelper.getRebelXml is queried again after each delete, so every copy it finds is
    // removed one at a time.
    while (true) {
      IFile file = ProjectHelper.getRebelXml(getProject());
      if (file == null) {
        break;
      }
      try {
        log.info("Removing existing rebel.xml: {}", file);
        file.delete(true, false, null);
      } catch (CoreException e) {
        log.warn("Unable to delete: {}", file, e);
        // Stops on a failed delete; otherwise the same file would be found and retried forever.
        break;
      }
    }
  }

  private RebelXmlGenerationTask.Listener createRebelXmlGenerationListener(String moduleName) {
    return new RebelXmlGenerationTask.Listener() {

      // Set by onSuccessRemoteXml so the final message can say whether rebel-remote.xml was
      // produced too.
      boolean isRemoteGenerated = false;

      @Override
      public void onSuccessRebelXml(boolean isIdeGeneration) {
        consolelog.info("rebel.xml for project {} successfully generated.", moduleName);
      }

      @Override
      public void onSuccessRemoteXml(boolean isIdeGeneration) {
        consolelog.info("rebel-remote.xml for project {} successfully generated.", moduleName);
        isRemoteGenerated = true;
      }

      @Override
      public void onSuccess(boolean isIdeGeneration) {
        runInUiThreadIfNotDisposed(() -> {
          String message = isRemoteGenerated
            ? "Successfully generated rebel.xml and rebel-remote.xml."
            : "Successfully regenerated rebel.xml.";
          updateGenerateRebelXmlUI(message, SWT.COLOR_BLUE, true);
        });
      }

      @Override
      public void onException(boolean isIdeGeneration, Exception e) {
        if (e instanceof BuildToolUnsupportedException) {
          consolelog.error(((BuildToolUnsupportedException) e).getConsoleMessage());
        } else {
          consolelog.error("Configuration XML generation failed for project {}. {}", moduleName, e.getMessage());
        }
        runInUiThreadIfNotDisposed(() -> {
          // Re-enables the Regenerate button and shows the exception message in red, or "Generate
          // failed" if there is none.
          updateGenerateRebelXmlUI(StringUtils.defaultString(e.getMessage(), "Generate failed"), SWT.COLOR_RED, true);
        });
        // A failed external-tool generation switches the radio buttons back to IDE generation.
        if (!isIdeGeneration) {
          revertExternalGenerationSetting();
          showExternalGenerationErrorDialogIfViewDisposed();
        }
      }

    };
  }

  private void updateGenerateRebelXmlUI(String s, int color, boolean enabled) {
    generationError.setText(s);
    // Display.getCurrent is only valid on the UI thread, so callers from background tasks go
    // through runInUiThreadIfNotDisposed.
    generationError.setForeground(Display.getCurrent().getSystemColor(color));
    generateButton.setEnabled(enabled);
  }

  private void runInUiThreadIfNotDisposed(@NotNull Runnable runnable) {
    // Checked before scheduling and again inside, since the page can be closed between the two
    // moments.
    if (!isDisposed()) {
      EclipseUtil.runInUiThread(() -> {
        if (!isDisposed()) {
          runnable.run();
        }
      });
    }
  }

  private boolean isDisposed() {
    return getControl().isDisposed();
  }

  private IContainer getDefaultXmlDirectory() {
    try {
      RebelXmlGenerator generator = RebelXmlGenerator.forProject(getProject());
      return generator.findBestSourceFolderForRebelXml();
    } catch (CoreException e) {
      // Callers see this as an ordinary exception; createContents and saveWithBuild both catch it.
      throw new IllegalStateException("Unable to find default directory: " + getProject().getName(), e);
    }
  }

  private IJavaProject getJavaProject(IProject project) {
    return EclipseUtil.getJavaProject(project);
  }

  @Override
  protected void performDefaults() {
    // Resets only the widgets; nothing is stored until the user applies or presses OK.
    restoreDefaultPreferences();
    super.performDefaults();
  }

  private void restoreDefaultPreferences() {
    JRebelProject jrProject = getJRebelProject();
    useRelativePaths.setSelection(jrProject.useRelativePaths().getDefaultValue());
    customXmlDirectoryEnabled.setSelection(jrProject.hasCustomXmlDirectory().getDefaultValue());
    // setSelection does not fire events, so the selection listener is triggered by hand to update
    // the directory controls.
    customXmlDirectoryEnabled.notifyListeners(SWT.Selection, new Event());
    customDirectoryPath.setText(getRelativeDefaultXmlDirectory());
    if (ideGenerationButton != null) {
      ideGenerationButton.setSelection(true);
    }
    if (externalGenerationButton != null) {
      externalGenerationButton.setSelection(false);
    }
    // Re-syncs the relative-paths checkbox with the IDE radio that was just selected.
    onGenerationButtonChange();
    setMessage(null, IMessageProvider.NONE);
    generationError.setText("");
  }

  @Override
  public boolean performOk() {
    return saveWithBuild(true);
  }

  private boolean saveWithBuild(boolean doBuild) {
    // Returning false keeps the dialog open with the validation message visible.
    if (!validateCustomDirectory()) {
      return false;
    }

    try {
      // Must come before saveProperties, because moveExistingFiles compares the UI against the
      // still-stored settings to decide whether to move.
      moveExistingFiles();

      boolean rebelXmlGenerationTypeChanged = isRebelXmlGenerationTypeChanged();

      saveProperties();

      if (doBuild) {
        buildRebelXml(rebelXmlGenerationTypeChanged);
      }

      setMessage(null, IMessageProvider.NONE);
      return true;
    } catch (Exception e) {
      log.warn("Settings apply failed", e);
      // The exception text, or "Settings failed", is shown as the page's error message and the
      // page stays open.
      setMessage(StringUtils.defaultString(e.getMessage(), "Settings failed"), IMessageProvider.ERROR);
      return false;
    }
  }

  private boolean isRebelXmlGenerationTypeChanged() {
    EclipseIdeProject module = getIdeModule();
    boolean newIdeGenerationSelection = ideGenerationButton.getSelection();
    // XOR is true only when the selection differs from the stored type; e.g. stored IDE generation
    // with the external radio selected gives true.
    return module.isIdeRebelXmlGenerationType() ^ newIdeGenerationSelection;
  }

  private void buildRebelXml(boolean rebelXmlGenerationTypeChanged) {
    EclipseIdeProject module = getIdeModule();
    RebelXmlGenerationTask.Listener listener = createRebelXmlGenerationListener(module.getName());
    RebelXmlGenerationTask.buildRebelXml(module, listener, true, rebelXmlGenerationTypeChanged);
  }

  private void revertExternalGenerationSetting() {
    log.warn("Will revert to IDE generation due to exception");
    runInUiThreadIfNotDisposed(() -> {
      ideGenerationButton.setSelection(true);
      externalGenerationButton.setSelection(false);
    });
  }

  private void showExternalGenerationErrorDialogIfViewDisposed() {
    EclipseUtil.runInUiThread(() -> {
      if (isDisposed()) {
        // The dialog is only shown when the page has already closed, since an open page displays
        // the error in its own label.
        ExternalGenerationFailedDialog.show(Display.getCurrent().getActiveShell(), getIdeModule().getName());
      }
    });
  }

  private void moveExistingFiles() {
    // Skips the move when both the override flag and the effective path match what is stored.
    if (
      hasCustomRebelXmlDirectory() == customXmlDirectoryEnabled.getSelection()
        && customDirectoryHasNotChanged()
    ) {
      return;
    }
    moveExistingFilesWithoutCheck();
  }

  private void moveExistingFilesWithoutCheck() {
    JRebelProject project = getJRebelProject();
    IContainer newLocation = getNewXmlDirectoryPath();
    log.info("User changed the conf directory: '{}'", newLocation);
    // Each file is looked up at its current location and moved only if it exists there, so a
    // missing rebel-remote.xml is simply skipped.
    for (String fileName : Arrays.asList("rebel.xml", "rebel-remote.xml")) {
      IFile oldFile = getProjectConfigFile(project.getProject(), fileName);
      if (oldFile != null && oldFile.exists()) {
        IFile newFile = newLocation.getFile(Path.fromPortableString(fileName));
        moveFile(oldFile, newFile);
      }
    }
  }

  private void moveFile(IFile oldFile, IFile newFile) {
    // Moving a file onto itself is skipped when the old and new locations match.
    if (oldFile.equals(newFile)) {
      log.debug("Not moving file to itself: {}", oldFile);
      return;
    }
    try {
      oldFile.move(newFile.getFullPath(), IResource.FORCE, new NullProgressMonitor());
    } catch (CoreException e) {
      // A failed move is logged and not propagated, so saving continues with the file left in
      // place.
      log.warn("Unable to move conf file: {}", oldFile, e);
    }
  }

  private IFile getProjectConfigFile(IProject project, String fileName) {
    IFile oldFile = null;
    // Any other file name yields null, which the caller treats as nothing to move.
    if ("rebel.xml".equals(fileName)) {
      oldFile = ProjectHelper.getRebelXml(project);
    } else if ("rebel-remote.xml".equals(fileName)) {
      oldFile = ProjectHelper.getRebelRemoteXml(project);
    }
    return oldFile;
  }

  private IContainer getNewXmlDirectoryPath() {
    if (!customXmlDirectoryEnabled.getSelection()) {
      return getDefaultXmlDirectory();
    }
    return getCustomDirectoryPath();
  }

  private void saveProperties() {
    JRebelProject project = getJRebelProject();
    project.useRelativePaths().set(project.getProject(), useRelativePaths.getSelection());

    boolean customXmlDirectoryEnabledSelection = customXmlDirectoryEnabled.getSelection();
    project.hasCustomXmlDirectory().set(project.getProject(), customXmlDirectoryEnabledSelection);
    // With the override off, the stored path is kept, so re-enabling the override later shows the
    // previous custom folder again.
    if (customXmlDirectoryEnabledSelection) {
      project.customXmlDirectoryPath().set(project.getProject(), customDirectoryPath.getText());
    }

    EclipseIdeProject module = getIdeModule();
    boolean newIdeGenerationSelection = ideGenerationButton.getSelection();
    // Computed before setRebelXmlGenerationType, since afterwards the module would already report
    // the new type.
    boolean revertedToIdeGeneration = !module.isIdeRebelXmlGenerationType() && newIdeGenerationSelection;
    module.setRebelXmlGenerationType(newIdeGenerationSelection);
    if (revertedToIdeGeneration) {
      // external -> ide generation switch
      setNoAutoConvert();
    }
  }

  private void setNoAutoConvert() {
    RebelXmlGenerationSource.setNoAutoConvert(getIdeModule());
  }

  private EclipseIdeProject getIdeModule() {
    // A new wrapper is created on each call, so every read reflects the currently stored
    // generation type.
    return new EclipseIdeProject(getProject());
  }

}
