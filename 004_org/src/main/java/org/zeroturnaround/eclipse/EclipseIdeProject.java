package org.zeroturnaround.eclipse;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Adapts an Eclipse IProject to the common IdeModule. By default its storage is kept as persistent
 * properties of that project.
 */
public class EclipseIdeProject extends IdeModule {

    private static final Log log = Log.getInstance(EclipseIdeProject.class);

    private final IProject project;

    private IdeStorage ideProjectStorage;

    private static final String QN_PROJECT_STORE_QUALIFIER = "org.zeroturnaround.eclipse.ideCommonProjectStorage";

    public EclipseIdeProject(IProject project) {
        this.project = project;
        this.ideProjectStorage = new EclipseProjectStorage();
    }

    /**
     * Lets a caller supply its own storage in place of the project's persistent properties.
     */
    protected EclipseIdeProject(IProject project, IdeStorage ideProjectStorage) {
        this.project = project;
        this.ideProjectStorage = ideProjectStorage;
    }

    @Override
    public IdeStorage storage() {
        return ideProjectStorage;
    }

    public IProject getEclipseProject() {
        return project;
    }

    /**
     * Inner class, so it reads and writes the enclosing project. Every key is placed under
     * QN_PROJECT_STORE_QUALIFIER.
     */
    class EclipseProjectStorage extends IdeStorage {
        @Override
        public String getString(String key) {
            try {
                // A CoreException is logged and reported as a missing value (null).
                return project.getPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key));
            } catch (CoreException e) {
                log.error(e);
                return null;
            }
        }

        @Override
        public void setString(String key, String value) {
            try {
                // A failed write is only logged, so callers never find out the value was not
                // stored.
                project.setPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key), value);
            } catch (CoreException e) {
                log.error(e);
            }
        }
    }

    /**
     * Uses the same check as isJRebelProject, so both methods always give the same answer.
     */
    @Override
    public boolean isJRebelEnabled() {
        return ProjectHelper.isJRebelProject(project);
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
        return ProjectHelper.isJRebelRemotingProject(project);
    }

    @Override
    public boolean isJRebelProject() {
        return ProjectHelper.isJRebelProject(project);
    }

    @Override
    public boolean isEligibleForJRebel() {
        return ProjectHelper.isEligibleForJRebel(project);
    }

    @Override
    public boolean isStandaloneProject() {
        return ProjectHelper.isStandaloneProject(project);
    }

    /**
     * Acts only when remoting is on; otherwise it just logs a warning. Any exception is logged and
     * not rethrown.
     */
    @Override
    public void disableRemoteServerSupport() {
        try {
            if (isRemoteServerSupportEnabled()) {
                new RebelRemotingProvider().updateRemotingEnablement(project, false, null);
            } else {
                log.warn("Could not disable remote server support for {} as it was not remote project", project);
            }
        } catch (Exception e) {
            log.warn("Got exception while trying to disable remote server support for " + project, e);
        }
    }

    @Override
    public String getName() {
        return project.getName();
    }
}
