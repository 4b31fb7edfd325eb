/*
 * Walks each workspace resource delta and drives remoting setup for projects. For every resource
 * it visits, it checks four cases in turn: a remoting configuration file whose content changed
 * inside a source folder, a project that was closed or removed, a project that was opened, and a
 * project that was newly added. Configuration changes and project lifecycle events go to the
 * shared EclipseFileEventProcessorManager. Added projects that have rebel-remote.xml either get
 * remoting enabled or have their server selection repaired. A map of modification stamps prevents
 * handling the same version of a file twice.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.fsobserver.FSController;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.EclipseFileEventProcessorManager;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class ResourceChangeListener implements IResourceChangeListener {

  private static final Log log = Log.getInstance(ResourceChangeListener.class);

  //map used to collect modification stamps of configuration files
  //so that repeated notifications for the same stamp are handled only once
  private Map<IFile, Long> resourceFileModificationStamps = new HashMap<IFile, Long>();

  @Override
  public void resourceChanged(IResourceChangeEvent event) {
    // A delta can be null for some event types, and then there is nothing to walk.
    IResourceDelta delta = event.getDelta();
    if (delta == null) {
      return;
    }
    try {
      delta.accept(new IResourceDeltaVisitor() {
        @Override
        public boolean visit(IResourceDelta delta) throws CoreException {
          IResource resource = delta.getResource();

          if( IResource.FILE == resource.getType() && FSController.isConfigurationFile(resource.getName()) &&
              isChangedSourceFile(delta) ) {
            onRemotingConfigurationFileChanged((IFile)resource);
          }

          if (resource.getType() == IResource.PROJECT) {

            if (isClosedProject(delta) || isDeletedProject(delta)) {
              EclipseFileEventProcessorManager.getInstance().dispose((IProject) resource);
            }
          }

          // Resource type constants are single bits, so this mask test is the same as checking for
          // a project.
          if ((resource.getType() & IResource.PROJECT) != 0 && delta.getKind() == IResourceDelta.CHANGED) {

            IProject p = (IProject) resource;

            if (isOpenedProject(delta)) {
              projectOpened(p);
            }
          }

          if (delta.getKind() == IResourceDelta.ADDED && resource.getType() == IResource.PROJECT) {
            IProject project = resource.getProject();
            log.debug("project {} added. is open={}", project.getName(), project.isOpen());
            ProjectHelper.checkNatures(project);
            if (!ProjectHelper.isEligibleForJRebel(project)) {
              log.debug("project is not eligible for JRebel");
              return false;
            }

            if (ProjectHelper.hasRebelRemoteXml(project)) {
              log.debug("added project which has remote.xml {}", project.getName());
              if (ProjectHelper.isJRebelRemotingProject(project)) {
                // An existing remoting project first gets a server selection that is not OFF, then
                // goes through projectOpened to set up its file-event processor or its disabling
                // job.
                ensureHasServerSelection(project);
                projectOpened(project); // causes to instantiate listener
                log.debug("Project is remoting project already");
                return false;
              }
              else if (ProjectHelper.isJRebelProject(project)) {
                log.debug("Project {} is JRebel project, but not remote", project);
                return false;
              }
              else {
                tryEnableRemotingOnProject(resource.getProject());
              }
            }
          }
          return true;
        }

        // Enables remoting first, then JRebel. Any exception is logged and swallowed, so one
        // failing project does not stop the delta walk.
        private void tryEnableRemotingOnProject(final IProject project) {
          try {

            log.debug("Trying to enable remote server support on {}", project);
            new RebelRemotingProvider().updateRemotingEnablement(project, true, null);
            JRebelProject.updateJRebelEnablement(project, true, new NullProgressMonitor());
          } catch (Exception e) {
            log.warn(e);
          }
        }
      });
    } catch (CoreException e) {
      log.warn(e);
    }
  }

  /**
   * Compares the file's current modification stamp with the one recorded for it. An equal stamp
   * means this version was already handled; for example, stamp 7 followed by another 7 is ignored,
   * while 8 is handled. The stamp is recorded only after the manager has been told.
   */
  protected void onRemotingConfigurationFileChanged(final IFile resource) {
    log.debug("conf file {} changed for project {}", resource, resource.getProject());
    final Long modificationStamp = resource.getModificationStamp();
    if( modificationStamp.equals(resourceFileModificationStamps.get(resource)) ) {
      //this modification was already handled
      return;
    }

    EclipseFileEventProcessorManager.getInstance().confChangedForProject(resource.getProject());
    resourceFileModificationStamps.put(resource, modificationStamp);
  }

  /**
   * Ignores projects that are not remoting projects. For a remoting project it builds a fresh
   * RemotingProject, whose state is shared through project properties. Then it either schedules a
   * background job that disables remoting because explicitly chosen servers were deleted, or
   * creates a file-event processor.
   */
  private void projectOpened(IProject project) {
    log.debug("project opened {}", project.getName());
    // register listener if remoting module
    if (ProjectHelper.isJRebelRemotingProject(project)) {
      RemotingProject p = new RemotingProject(project);
      p.doMigrations();
      final IdeModule module = p.getIdeModule();
      if (IdeRemoting.getInstance().getConfigurations().shouldDisableRemotingBecauseExplicitServersDeleted(module)) {
        log.debug("Will disable remoting on project {}", project);
        Job job = new Job("Disabling remote server support on " + project.getName()) {
          @Override
          protected IStatus run(IProgressMonitor monitor) {
            IdeRemoting.getInstance().getConfigurations().disableRemotingBecauseExplicitServersDeleted(module);
            return Status.OK_STATUS;
          }
        };
        job.schedule();
      }
      else {
        log.debug("Setting up FS listener for {}", project);
        EclipseFileEventProcessorManager.getInstance().createProcessor(project);
      }
    }
  }

  /**
   * Only an OFF selection is changed, and it becomes INSTANCE; any other selection is kept.
   */
  private void ensureHasServerSelection(IProject project) {
    log.debug("Ensuring that project {} has valid server selection", project);
    EclipseIdeProject ideModule = new EclipseIdeProject(project);
    RemoteServerConfigurations.ServerSelection serverSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);
    if (RemoteServerConfigurations.ServerSelection.OFF.equals(serverSelection)) {
      log.debug("Server selection was off, setting to workspace servers");
      IdeRemoting.getInstance().getConfigurations().setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
    }
  }

  /**
   * True only for a CHANGED file delta whose flags include CONTENT and whose full path lies under
   * a resolved source classpath entry. A project without a Java project, or a CoreException while
   * resolving the classpath, gives false. getResolvedClasspath(true) skips entries that cannot be
   * resolved.
   */
  private static boolean isChangedSourceFile(IResourceDelta delta) {
    final IResource resource = delta.getResource();

    // The flags must include CONTENT. For example, CONTENT combined with MARKERS still
    // counts as a source change.
    if (((delta.getKind() == IResourceDelta.CHANGED) && (delta.getResource().getType() == IResource.FILE))
        && ((delta.getFlags() & IResourceDelta.CONTENT) != 0)) {
      try {
        final IJavaProject javaProject = EclipseUtil.getJavaProject(resource.getProject());
        if (javaProject != null) {
          final IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
          for (IClasspathEntry cp : classpath) {
            if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
              log.trace("resource={} source folder={}", resource.getFullPath(), cp.getPath());
              if (cp.getPath().isPrefixOf(resource.getFullPath()))
                return true;
            }
          }
        }
      }
      catch (CoreException ce) {
        // treated as not a source file
      }
    }
    return false;
  }

  /**
   * Checks only the delta kind; the walk calls it only for project deltas.
   */
  private static boolean isDeletedProject(IResourceDelta delta) {
    if (delta.getKind() == IResourceDelta.REMOVED) {
      return true;
    }
    return false;
  }

  /**
   * The OPEN flag marks that a project's open state changed. A project that is not open now was
   * closed; isOpenedProject makes the opposite check.
   */
  private static boolean isClosedProject(IResourceDelta delta) {
    if (! delta.getResource().getProject().isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
      return true;
    }
    else {
      return false;
    }
  }

  private static boolean isOpenedProject(IResourceDelta delta) {
    if (delta.getResource().getProject().isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
      return true;
    }
    else {
      return false;
    }
  }
}
