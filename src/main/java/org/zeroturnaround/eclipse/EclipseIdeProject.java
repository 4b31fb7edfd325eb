/*
 * Wraps an Eclipse IProject as a shared IdeModule. JRebel state queries are delegated to
 * ProjectHelper with the wrapped project. Per-project key/value storage uses the project's
 * persistent properties under one qualifier, unless the protected constructor injects another
 * storage. A saved copy of rebel.xml is kept as a file in the plugin's working location for the
 * project, and the build tool that produced it is recorded in that storage under a separate key.
 */
package org.zeroturnaround.eclipse;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class EclipseIdeProject extends IdeModule {

    private static final Log log = Log.getInstance(EclipseIdeProject.class);

    private final IProject project;

    /**
     * Set only by the constructors: the public one makes a persistent-property storage, and the
     * protected one accepts any storage.
     */
    private IdeStorage ideProjectStorage;

    private static final String QN_PROJECT_STORE_QUALIFIER = "org.zeroturnaround.eclipse.ideCommonProjectStorage";
    private static final String KEY_SAVED_REBEL_XML_BUILD_TOOL = "com.talnolio.jrebel.rebelxml.SavedBuildTool";

    public EclipseIdeProject(IProject project) {
        this.project = project;
        this.ideProjectStorage = new EclipseProjectStorage();
    }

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

    class EclipseProjectStorage extends IdeStorage {
        @Override
        public String getString(String key) {
            try {
                // A CoreException is logged and reported as null, so callers cannot tell a failed
                // read from a missing key.
                return project.getPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key));
            } catch (CoreException e) {
                log.error(e);
                return null;
            }
        }

        @Override
        public void setString(String key, String value) {
            try {
                // Passing null removes the property, which clearSavedRebelXml relies on to clear
                // the build tool.
                project.setPersistentProperty(new QualifiedName(QN_PROJECT_STORE_QUALIFIER, key), value);
            } catch (CoreException e) {
                log.error(e);
            }
        }
    }

    @Override
    public boolean isJRebelEnabled() {
        return ProjectHelper.isJRebelProject(project);
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
        return ProjectHelper.isJRebelRemotingProject(project);
    }

    /**
     * Uses the same ProjectHelper check as isJRebelEnabled, so both always return the same answer.
     */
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

    @Override
    public void disableRemoteServerSupport() {
        try {
            // Only projects that already have remoting enabled are changed. Any exception,
            // including one from the provider, is logged as a warning and never reaches the
            // caller.
            if (isRemoteServerSupportEnabled()) {
                new RebelRemotingProvider().updateRemotingEnablement(project, false, null);
            } else {
                log.warn("Could not disable remote server support for {} as it was not remote project", project);
            }
        } catch (Exception e) {
            log.warn("Got exception while trying to disable remote server support for " + project, e);
        }
    }

    /**
     * rebel.xml made by the build tool, kept in the plugin's working folder of the project (a
     * persistent property holds 2 KB at most); null when none is saved.
     */
    public String getSavedRebelXmlContent() {
        File file = getSavedRebelXmlFile();
        try {
            return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    public void setSavedRebelXml(String content, BuildTool buildTool) {
        try {
            // The file is written first. If writing fails, an IllegalStateException is thrown and
            // the build tool key is left as it was.
            FileUtils.writeStringToFile(getSavedRebelXmlFile(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save rebel.xml of project " + getName(), e);
        }
        // A null build tool clears the key, so the file can exist with no recorded tool.
        storage().setString(KEY_SAVED_REBEL_XML_BUILD_TOOL, buildTool == null ? null : buildTool.name());
    }

    public void clearSavedRebelXml() {
        // deleteQuietly does not fail when the file is absent, so clearing twice is harmless. The
        // build tool key is cleared either way.
        FileUtils.deleteQuietly(getSavedRebelXmlFile());
        storage().setString(KEY_SAVED_REBEL_XML_BUILD_TOOL, null);
    }

    private File getSavedRebelXmlFile() {
        return new File(project.getWorkingLocation(RebelPlugin.PLUGIN_ID).toFile(), "rebel.xml");
    }

    @Override
    public String getName() {
        return project.getName();
    }
}
