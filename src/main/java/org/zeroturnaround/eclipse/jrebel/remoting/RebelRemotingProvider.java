/*
 * Decides whether an Eclipse project takes part in JRebel remote synchronization and switches it
 * on or off. Enabling records the server choice and makes sure rebel-remote.xml exists, by
 * restoring a backup or generating one. It then clears the disabled flag, adds the remoting
 * nature, refreshes the project and starts its file event processor. Disabling stops the
 * processor, sets the flag, drops problem markers, deletes the XML and removes the nature.
 * RemotingProject wrappers are built fresh per call, so the save listener is the only state kept
 * here.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.io.File;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IObjectActionDelegate;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleRemotingNatureAction;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.ProjectNatureUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

public class RebelRemotingProvider implements IRebelRemotingProvider {

  private static final Log log = Log.getInstance(RebelRemotingProvider.class);

  /**
   * Null until setSaveListener is called; it is passed unchanged to XML generation and to project
   * adapters.
   */
  private SaveListener remotingGenerationListener;

  public BaseRemoteModule getRemotingClientProject(IProject project) {
    return new RemotingProject(project);
  }

  /**
   * Any failure while building or reading the remoting project gives null instead of an exception;
   * getRemoteUrls below does the same.
   */
  public URL getRemoteUrl(IProject project) {
    try {
      return new RemotingProject(project).getRemoteUrl();
    } catch (Exception e) {
      return null;
    }
  }

  public URL[] getRemoteUrls(IProject project) {
    try {
      return new RemotingProject(project).getRemoteUrls();
    } catch (Exception e) {
      return null;
    }
  }

  /*
   * Listen to remoting generation so that someone else can hook into it.
   */

  @Deprecated
  public void setRemotingGenerationListener(SaveListener l) {
    remotingGenerationListener = l;
  }

  public IObjectActionDelegate[] getProjectMenuItemDelegates() {
    return new IObjectActionDelegate[] {new ToggleRemotingNatureAction(), new SyncNowAction()};
  }

  /**
   * Open projects are asked for the remoting nature, which getNature gives as null when absent.
   * Closed projects give null without asking.
   */
  public static RemotingProject getRemotingProject(IProject project) throws CoreException {
    return project.isOpen()
        ? (RemotingProject) project.getNature("org.zeroturnaround.eclipse.remoting.remotingNature") : null;
  }

  /**
   * Checks run in order: open JRebel project, eligible, not flagged disabled, then nature present.
   * Without the nature, the auto-nature preference plus an existing rebel-remote.xml makes it add
   * the nature and answer true once the nature is readable. A CoreException is logged and gives
   * false.
   */
  public boolean isRemotingProject(IProject project) {
    if (project.isOpen() && ProjectHelper.isJRebelProject(project)) {
      if (!ProjectHelper.isEligibleForJRebel(project)) {
        return false;
      }
      RemotingProject rp = new RemotingProject(project);
      if (rp.isRemotingDisabled()) {
        return false;
      }

      try {
        if (ProjectHelper.hasNature(project, "org.zeroturnaround.eclipse.remoting.remotingNature")) {
          return true;
        } else if (isAutoAddJRebelNature() && ProjectHelper.hasRebelRemoteXml(project)) {
          // has rebel-remote.xml but no nature. it's not ignored either. auto-add
          ProjectNatureUtil.addNatureTo(project, null, "org.zeroturnaround.eclipse.remoting.remotingNature");
          if (getRemotingProject(project) != null) {
            return true;
          }
        }
      } catch (CoreException e) {
        log.error(e);
      }
    }
    return false;
  }

  /**
   * Stores the explicit server selection for the module. Any selection but OFF enables remoting,
   * and a notification appears when the nature is newly added.
   */
  public void updateRemotingEnablement(IProject project, RemoteServerConfigurations.ServerSelection serverSelection,
      IProgressMonitor monitor) throws CoreException {
    IdeModule clientProject = getRemotingClientProject(project).getIdeModule();
    IdeRemoting.getInstance().getConfigurations().setServerSelection(clientProject, serverSelection);
    // For example, ServerSelection.OFF gives enabled false, so this call disables remoting and
    // removes the nature.
    boolean enabled = !serverSelection.equals(RemoteServerConfigurations.ServerSelection.OFF);
    updateRemotingEnablementInternal(project, enabled, monitor, true);
  }

  /**
   * The boolean overloads only toggle whether the stored selection is enabled and never show the
   * notification.
   */
  public void updateRemotingEnablement(IProject project, boolean enable) {
    updateRemotingWithServerSelection(project, enable, new NullProgressMonitor(), false);
  }

  public void updateRemotingEnablement(IProject project, boolean enable, IProgressMonitor monitor) {
    updateRemotingWithServerSelection(project, enable, monitor, false);
  }

  /**
   * CoreException is rethrown as IllegalStateException naming the project, so the boolean
   * overloads declare no checked exception.
   */
  private void updateRemotingWithServerSelection(
      IProject project,
      boolean enable,
      IProgressMonitor monitor,
      boolean showRemotingEnabledNotification) {
    IdeModule clientProject = getRemotingClientProject(project).getIdeModule();
    IdeRemoting.getInstance().getConfigurations().setServerSelectionEnabled(clientProject, enable);
    try {
      updateRemotingEnablementInternal(project, enable, monitor, showRemotingEnabledNotification);
    } catch (CoreException e) {
      throw new IllegalStateException(new StringBuilder("Remoting state change failed: ").append(project).toString(),
          e);
    }
  }

  private void updateRemotingEnablementInternal(
      IProject project,
      boolean enable,
      IProgressMonitor monitor,
      boolean showServerSupportEnabledNotoification) throws CoreException {
    log
        .info(
            "updateRemotingEnablement for project {}, hasRemotingNature={}, enable={}, showNotification={}",
            new Object[] {project.getName(),
                Boolean.valueOf(project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")),
                Boolean.valueOf(enable), Boolean.valueOf(showServerSupportEnabledNotoification)});
    // update enablement:
    if (enable) {
      RemotingProject rp = new RemotingProject(project);
      if (!ProjectHelper.hasRebelRemoteXml(project)) {
        // generate rebel-remote.xml, if it doesn't exist
        generateRemoteXml(project, monitor);
      }
      rp.setRemotingDisabled(false);
      if (!project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
        // if it has no remoting nature, add
        ProjectNatureUtil.addNatureTo(project, monitor, "org.zeroturnaround.eclipse.remoting.remotingNature");
        if (showServerSupportEnabledNotoification) {
          IdeRemoting.getInstance().getNotifier().showRemoteServerSupportEnabledNotification(project.getName());
        }
      }
      // A failed refresh is only logged at debug level and does not stop enabling.
      try {
        // sync changes on disk back to workspace
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
      } catch (CoreException e) {
        log.debug("Refresh failed for project: {}, error: {}", project, e.getMessage());
      }
      // The processor is created last, after the disk refresh, even if that refresh failed.
      EclipseFileEventProcessorManager.getInstance().createProcessor(project);
    } else {
      // disable remoting, remove markers and rebel-remote.xml, then remove the nature if present
      EclipseFileEventProcessorManager.getInstance().dispose(project);
      RemotingProject rp = new RemotingProject(project);
      rp.setRemotingDisabled(true);
      project.deleteMarkers("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem", false,
          IResource.DEPTH_INFINITE);
      // Deletion goes through ProjectHelper.deleteWithBackup; a later enable first tries
      // RebelConfBackupUtil.restoreFromProject before generating a fresh file.
      deleteRemoteXml(project);
      if (project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
        ProjectNatureUtil.removeNatureFrom(project, monitor, "org.zeroturnaround.eclipse.remoting.remotingNature");
      }
    }
  }

  private void generateRemoteXml(IProject project, IProgressMonitor monitor) {
    generateRemoteXml(project, monitor, false);
  }

  /**
   * With replace false, a restored backup is kept and generation runs only when restoring fails.
   * With replace true, the restore is skipped and the file is always generated.
   */
  public void generateRemoteXml(IProject project, IProgressMonitor monitor, boolean replace) {
    IContainer sourceFolder = getRemotingXmlFolder(project);
    if (replace || !restoreRemoteXml(project, sourceFolder)) {
      // The file goes in the chosen folder; for example, folder src/main/resources gives
      // src/main/resources/rebel-remote.xml relative to the project root.
      IFile remoteXml = project.getFile(sourceFolder.getProjectRelativePath().append("rebel-remote.xml"));
      RemotingXmlGenerator.generate(project, null, remoteXml, monitor, remotingGenerationListener);
    }
  }

  /**
   * A custom XML folder configured for the JRebel project wins; otherwise the generator picks the
   * best source folder.
   */
  private IContainer getRemotingXmlFolder(IProject project) {
    IContainer baseResourcesFolder = new JRebelProject(project).getProjectCustomXmlFolder();
    if (baseResourcesFolder != null) {
      return baseResourcesFolder;
    }
    RemotingXmlGenerator remotingGenerator = new RemotingXmlGenerator(project);
    return remotingGenerator.findBestSourceFolderForRemotingXml();
  }

  /**
   * Both the project and the target folder need a local file-system location. Otherwise this warns
   * and returns false, so the caller generates the file instead.
   */
  private boolean restoreRemoteXml(IContainer project, IContainer targetFolder) {
    File projectFile = toFile(project);
    File targetFile = toFile(targetFolder);
    if (projectFile != null && targetFile != null) {
      File projectLocation = (project.getLocation()).toFile();
      File target = (targetFolder.getLocation()).toFile();

      return RebelConfBackupUtil.restoreFromProject(projectLocation, target, RebelConfBackupUtil.Xml.REBEL_REMOTE_XML,
          RebelConfBackupUtil.Product.ECLIPSE);
    } else {
      log.warn("Unable to restore rebel-remote.xml, missing root: {} ({}) or target: {} ({})",
          new Object[] {project, projectFile, targetFolder, targetFile});
    }
    return false;
  }

  /**
   * Gives null for a null resource or one with no local location, which lets restoreRemoteXml bail
   * out.
   */
  private File toFile(IResource resource) {
    if (resource == null) {
      return null;
    }
    IPath path = resource.getLocation();
    if (path == null) {
      return null;
    }
    return path.toFile();
  }

  private static void deleteRemoteXml(IProject project) {
    ProjectHelper.deleteWithBackup(project, ProjectHelper.getRebelRemoteXml(project));
  }

  /**
   * Reads the jrebelAutoNature preference, which lets isRemotingProject attach the nature to
   * projects that already hold rebel-remote.xml.
   */
  private static boolean isAutoAddJRebelNature() {
    IPreferenceStore prefs = RebelPlugin.getDefault().getPreferenceStore();
    return prefs.getBoolean("jrebelAutoNature");
  }

  /**
   * Each adapter is a new RemotingProject carrying the current save listener.
   */
  public IRemotingProject getProjectAdapter(IProject project) {
    return new RemotingProject(project).setRemotingGeneratorListener(remotingGenerationListener);
  }

  /**
   * Same effect as the deprecated setter; the listener reaches only generation runs and adapters
   * created afterwards.
   */
  public void setSaveListener(SaveListener l) {
    setRemotingGenerationListener(l);
  }
}
