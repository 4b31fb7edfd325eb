/*
 * Acts as the JRebel project nature: it registers the rebel.xml builder and keeps per-project
 * JRebel settings as project properties under one qualifier. configure and deconfigure add and
 * remove the builder in the build spec. Each property accessor builds a new property object, and
 * the value itself lives on the project. updateJRebelEnablement is the static entry point. It
 * stores the disabled flag, then either adds the nature and schedules a background build, or backs
 * up and deletes rebel.xml, removes the nature and turns off remoting. The project field must be
 * set before any instance method is used.
 */
package org.zeroturnaround.eclipse.nature;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.property.BooleanProjectProperty;
import org.zeroturnaround.eclipse.nature.property.StringProjectProperty;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelProject implements IProjectNature {
  private static final Log log = Log.getInstance(JRebelProject.class);

  public static final String QN_QUALIFIER = "org.zeroturnaround.eclipse.jrebel";
  public static final String NATURE_ID = QN_QUALIFIER + "Nature";

  private IProject project;

  public JRebelProject() {
  }

  public JRebelProject(IProject project) {
    this.project = project;
  }

  public IProject getProject() {
    return project;
  }

  public void setProject(IProject project) {
    this.project = project;
  }

  /**
   * Returns early if the builder is already present, so calling this twice never adds a duplicate.
   * Otherwise the new command is appended after every existing builder.
   */
  public void configure() throws CoreException {
    IProjectDescription desc = project.getDescription();

    ICommand[] commands = desc.getBuildSpec();
    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.rebelXmlBuilder"))
        return;
    }

    ICommand[] newCommands = new ICommand[commands.length + 1];
    System.arraycopy(commands, 0, newCommands, 0, commands.length);
    ICommand command = desc.newCommand();
    command.setBuilderName("org.zeroturnaround.eclipse.rebelXmlBuilder");
    newCommands[newCommands.length - 1] = command;
    desc.setBuildSpec(newCommands);
    project.setDescription(desc, null);
  }

  /**
   * Removes only the first matching command. For example, [A, R, B] with R at i=1 copies A, then
   * B, into a two-element array. If there is no match, the description is left untouched.
   */
  public void deconfigure() throws CoreException {
    IProjectDescription description = getProject().getDescription();
    ICommand[] commands = description.getBuildSpec();
    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.rebelXmlBuilder")) {
        ICommand[] newCommands = new ICommand[commands.length - 1];
        System.arraycopy(commands, 0, newCommands, 0, i);
        System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
        description.setBuildSpec(newCommands);
        project.setDescription(description, null);
        return;
      }
    }
  }

  /**
   * Any failure while reading the property is logged and treated as "not disabled".
   */
  public boolean isJRebelDisabled() {
    try {
      return disabled().get(project);
    } catch (Exception ex) {
      log.warn(ex);
      return false;
    }
  }

  public void setJRebelDisabled(boolean value) {
    disabled().set(project, value);
  }

  /**
   * A new property object is made on every call. The value is stored on the project under this
   * qualified name, so separate instances read the same setting.
   */
  private BooleanProjectProperty disabled() {
    return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "jrebelDisabled"));
  }

  public BooleanProjectProperty useRelativePaths() {
    return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "genRebelXmlUseRelativePaths"));
  }

  /**
   * Per-project switch shown by the toggle action; on unless turned off.
   */
  public boolean isAutoGenerateRebelXml() {
    // Returns true when the property was never set, because of the default passed in
    // autoGenerateRebelXml.
    return autoGenerateRebelXml().get(project);
  }

  public void setAutoGenerateRebelXml(boolean value) {
    autoGenerateRebelXml().set(project, value);
  }

  private BooleanProjectProperty autoGenerateRebelXml() {
    return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "autoGenerateRebelXml"), true);
  }

  public BooleanProjectProperty hasCustomXmlDirectory() {
    return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "hasCustomXmlDirectory"), false);
  }

  /**
   * Returns path relative to this project.
   */
  public StringProjectProperty customXmlDirectoryPath() {
    return new StringProjectProperty(new QualifiedName(QN_QUALIFIER, "customXmlDirectoryPath"), null);
  }

  /**
   * @return the target folder for rebel.xml
   */
  @NotNull
  IContainer getRebelXmlTargetFolder() {
    // A configured custom folder comes first, before any source-folder search. A CoreException
    // from the search is rethrown unchecked, so this method never returns null.
    IContainer customFolder = getProjectCustomXmlFolder();
    if (customFolder != null) {
      return customFolder;
    }

    try {
      return RebelXmlGenerator.forProject(project).findBestSourceFolderForRebelXml();
    } catch (CoreException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Returns the custom folder where rebel.xml should be generated to, or null if not set.
   */
  public IContainer getProjectCustomXmlFolder() {
    // With the flag off, this returns null even if a path is stored.
    if (!hasCustomXmlDirectory().get(project)) {
      return null;
    }

    // trimToEmpty turns a null value into "". A blank path therefore means the project root, while
    // " src/main/resources " becomes the folder src/main/resources under the project.
    String directoryPath = StringUtils.trimToEmpty(customXmlDirectoryPath().get(project));
    if (directoryPath.isEmpty()) {
      return getProject();
    }

    return getProject().getFolder(directoryPath);
  }

  public RebelXmlGenerator.Input getXmlGeneratorInput() {
    IContainer targetFolder = getRebelXmlTargetFolder();
    boolean useRelativePaths = useRelativePaths().get(project);

    return new RebelXmlGenerator.Input(targetFolder, useRelativePaths);
  }

  public static void updateJRebelEnablement(IProject project, boolean enabled, IProgressMonitor monitor) {

    log.info("updateJRebelEnablement for '{}', enabled={}", project, enabled);

    JRebelProject rebelProject = new JRebelProject(project);

    // The disabled flag is written before the nature changes, in both branches.
    rebelProject.setJRebelDisabled(!enabled);

    if (enabled) {
      ProjectNatureUtil.addNatureTo(project, monitor, NATURE_ID);

      // The build runs as a background job, so this method returns before rebel.xml is generated.
      buildProject(project, monitor);

    } else {
      // back up rebel.xml before removing it
      rebelProject.deleteRebelXmlWithBackup();
      ProjectNatureUtil.removeNatureFrom(project, monitor, NATURE_ID);

      new RebelRemotingProvider().updateRemotingEnablement(project, false, monitor);
    }
  }

  private static void buildProject(final IProject project, IProgressMonitor monitor) {
    Job job = new Job(String.format("Generating JRebel configuration files for %s.", project.getName())) {

      protected IStatus run(IProgressMonitor monitor) {
        try {
          // Runs only the rebel.xml builder, incrementally and with no arguments.
          project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "org.zeroturnaround.eclipse.rebelXmlBuilder", null, monitor);
        } catch (Exception e) {
          log.warn("Build failed for project: {}", project, e);
        }
        // Build failures are only logged, so the job never reports an error status.
        return Status.OK_STATUS; // do not fail
      }
    };
    // The job reports its progress as one unit of the caller's monitor.
    job.setProgressGroup(monitor, 1);
    // The workspace build rule keeps this job from running at the same time as other jobs that
    // hold a conflicting rule.
    job.setRule(buildRule(project));
    job.schedule();
  }

  private static ISchedulingRule buildRule(IProject project) {
    return project.getWorkspace().getRuleFactory().buildRule();
  }

  /**
   * Removes the project's rebel.xml, keeping a backup copy.
   */
  public void deleteRebelXmlWithBackup() {
    ProjectHelper.deleteWithBackup(project, ProjectHelper.getRebelXml(project));
  }

}
