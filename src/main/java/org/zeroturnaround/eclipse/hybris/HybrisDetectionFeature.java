/*
 * Watches the Eclipse workspace for Hybris modules whose rebel.xml is excluded, and notifies the
 * user on a positive scan. Starting detection registers a post-change resource listener. Ten
 * seconds later, on the shared scheduler, it scans the locations of all open projects. The
 * listener collects the locations of projects that were added, opened or given a new top-level
 * folder, and passes them to the same background-job scan. A positive result shows the
 * notification and unregisters the listener, so later workspace changes start no more scans.
 */
package org.zeroturnaround.eclipse.hybris;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.framework.hybris.HybrisDetectionUtil;
import org.zeroturnaround.jrebel.ide.common.framework.hybris.HybrisRebelXmlExclusionNotifier;

public class HybrisDetectionFeature {
	private static final Log log = Log.getInstance(HybrisDetectionFeature.class);

	/**
	 * Created once and kept in a field because the scan job must remove this exact listener object
	 * after a detection.
	 */
	private final IResourceChangeListener listener = createHybrisListener();

	public void startHybrisRebelXmlExclusionDetection() {
		log.trace("Add hybris detector project listener");
		// Only POST_CHANGE events are requested, and the listener checks the event type again
		// itself.
		EclipseUtil.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);

		// The listener is registered before the delayed scan, so workspace changes made during the
		// ten-second wait are still seen.
		SharedScheduler.getExecutor().schedule(this::checkForExistingProjects, 10, TimeUnit.SECONDS);
	}

	/**
	 * Collects the file-system location of each open project and scans them all in one job; closed
	 * projects are skipped.
	 */
	private void checkForExistingProjects() {
		List<IPath> rootFolders = new ArrayList<>();
		for (IProject project : EclipseUtil.getAllProjects()) {
			if (project.isOpen()) {
				final IPath projectLocation = project.getLocation();

				rootFolders.add(projectLocation);
			}
		}

		runHybrisCheckForFolders(rootFolders);
	}

	private IResourceChangeListener createHybrisListener() {
		return new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				// Ignores any event type that is not POST_CHANGE, even though only that type was
				// requested at registration.
				if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
					return;
				}

				IResourceDelta root = event.getDelta();

				List<IPath> foldersToCheck = new ArrayList<>();
				try {
					root.accept(new IResourceDeltaVisitor() {
						@Override
						public boolean visit(IResourceDelta delta) throws CoreException {
							IResource resource = delta.getResource();
							int type = resource.getType();

							// descend from the workspace root into the projects only
							if (type == IResource.ROOT) {
								return true;
							}

							// Any of the three checks qualifies a project delta, and the project's
							// location is queued rather than a folder's, so the whole project root
							// is scanned.
							if (projectAdded(delta) || projectOpened(delta) || projectHasFoldersAddedToRoot(delta)) {
								foldersToCheck.add(resource.getLocation());
							}

							// Returning false stops the visit below project level; added folders
							// are instead found through the project delta's children in
							// projectHasFoldersAddedToRoot.
							return false;
						}
					});
				} catch (CoreException  e) {
					// A visitor failure is only logged, and the locations gathered before it are
					// still scanned.
					log.warn(e);
				}

				runHybrisCheckForFolders(foldersToCheck);
			}
		};
	}

	/**
	 * True for a project delta of kind ADDED, such as a project newly created or imported into the
	 * workspace.
	 */
	private boolean projectAdded(IResourceDelta delta) {
		IResource resource = delta.getResource();

		if ((resource.getType() == IResource.PROJECT) &&
			(delta.getKind() == IResourceDelta.ADDED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The OPEN flag is set for both opening and closing, so the isOpen check keeps only projects
	 * that are now open.
	 */
	private boolean projectOpened (IResourceDelta delta) {
		IResource resource = delta.getResource();

		if ((resource.getType() == IResource.PROJECT) &&
			(delta.getKind() == IResourceDelta.CHANGED) &&
			((delta.getFlags() & IResourceDelta.OPEN) != 0) &&
			(resource.getProject().isOpen())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks only at direct children of a changed project, so a folder added deeper down does not
	 * trigger a scan.
	 */
	private boolean projectHasFoldersAddedToRoot(IResourceDelta delta) {
		IResource resource = delta.getResource();

		if ((resource.getType() == IResource.PROJECT) &&
			(delta.getKind() == IResourceDelta.CHANGED)) {
			for (IResourceDelta child : delta.getAffectedChildren(IResourceDelta.ADDED)) {
				if (child.getResource().getType() == IResource.FOLDER && child.getKind() == IResourceDelta.ADDED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Runs the scan as an Eclipse background job so the listener and scheduler threads return at
	 * once; an empty list schedules no job.
	 */
	private void runHybrisCheckForFolders(final List<IPath> pathsToCheck) {
		// don't start unless there is actually something to scan
		if (pathsToCheck.isEmpty()) {
			return;
		}

		Job job = new Job("JRebel: Scanning for Hybris projects") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				log.trace("run Hybris check in {} folders: {}", pathsToCheck.size(), pathsToCheck);
				for (IPath path : pathsToCheck) {
					try {
						// The location becomes an absolute java.io.File, and the job's monitor is
						// wrapped so the utility can report subtasks and see cancellation.
						boolean excluded = HybrisDetectionUtil.isHybrisModuleWithRebelXmlExcluded(HybrisDetectionUtil.IO_FILE, path.toFile().getAbsoluteFile(), EclipseJRebelClientAdapter.wrapMonitor(monitor));

						if (excluded) {
							// if rebel.xml is excluded - show message
							HybrisRebelXmlExclusionNotifier.
								showNotificationAndConsoleLog();

							// if message shown - remove this listener
							EclipseUtil.getWorkspace().removeResourceChangeListener(listener);

							// exit on first detected hybris project
							// show message only once
							break;
						}
					} catch (Exception ex) {
						// A failure on one path is logged at debug level, and the loop goes on to
						// the next path.
						log.debug("Failed to check {} because of {}", path, ex);
					}
				}
				// Reports OK even when some paths failed or nothing was found.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
