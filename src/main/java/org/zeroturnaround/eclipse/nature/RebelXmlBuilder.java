/*
 * Incremental builder that keeps rebel.xml current for JRebel-enabled projects. Depending on the
 * project's generation type, it either uses external generation or delegates to RebelXmlGenerator.
 * External generation writes the saved rebel.xml content to a file under the JRebel temp
 * directory, then creates a linked resource to it in the project's rebel.xml target folder. The
 * temp file path is cached in a project session property, so later builds reuse it unless forceNew
 * asks for a new one.
 */
package org.zeroturnaround.eclipse.nature;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.util.EclipseConstantsStringifier;
import org.zeroturnaround.eclipse.jrebel.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class RebelXmlBuilder extends IncrementalProjectBuilder {

    private static final Log log = Log.getInstance(RebelXmlBuilder.class);

    public static final String BUILDER_ID = "org.zeroturnaround.eclipse.rebelXmlBuilder";

    // Set on the first build; later builds generate rebel.xml only for full and incremental builds
    private AtomicBoolean isFirstBuild = new AtomicBoolean(false);

    @Override
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();

        JRebelProject rebelProject = ProjectHelper.getJRebelProject(project);

        // A project without the JRebel nature, or with JRebel disabled, is skipped entirely.
        if (rebelProject == null || rebelProject.isJRebelDisabled()) {
            return null;
        }

        // compareAndSet must run first so the flag flips on every project's first call. The first
        // build generates whatever its kind. Later builds generate only for full and incremental
        // kinds, and other kinds are just logged. IDE generation runs only while the project's
        // automatic generation is on.
        if (!isFirstBuild.compareAndSet(false, true) && kind != FULL_BUILD && kind != INCREMENTAL_BUILD) {
            log.trace("Invoked {} for JRebel-enabled project {}", EclipseConstantsStringifier.getIncrementalProjectBuilderKind(kind), project.getName());
        } else if (!new EclipseIdeProject(project).isIdeRebelXmlGenerationType()) {
            log.trace("Trying to generate external rebel.xml");
            if (isEligibleForExternalGen(project)) {
                generateExternalRebelXml(project, false);
            }
        } else if (rebelProject.isAutoGenerateRebelXml()) {
            RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
            generator.generate(rebelProject.getXmlGeneratorInput(), true, "Invoked " + EclipseConstantsStringifier.getIncrementalProjectBuilderKind(kind));
        }

        return null;
    }

    /**
     * Failures from writing the file or creating the link are logged as warnings, so the build is
     * never failed by them.
     */
    public void generateExternalRebelXml(IProject project, boolean forceNew) {
        log.trace("Trying to generate external rebel.xml");
        if (isEligibleForExternalGen(project)) {
            try {
                File rebelXml = getTempRebelXmlFile(project, forceNew);
                writeRebelXmlToTarget(project, rebelXml);

                createLinkInSource(project, rebelXml, forceNew);

            } catch (Exception e) {
                log.warn("Failed to create linked resource into source for project {}", project.getName(), e);
            }
        }
    }

    /**
     * When forceNew is set or no path is cached, createTempFile reserves a unique name and the
     * file is then deleted so that the name can serve as a directory. rebel.xml goes inside that
     * directory, which is created later by writeRebelXmlToTarget. Session properties last only for
     * the current session, so the path is recomputed after a restart.
     */
    private File getTempRebelXmlFile(IProject project, boolean forceNew) throws IOException, CoreException {
        QualifiedName tempRebelXml = new QualifiedName("rebel.ide-external.temp-file", "org.zeroturnaround.eclipse.jrebel");
        if (forceNew || project.getSessionProperty(tempRebelXml) == null) {
            File tempDirectory = JRebelConfiguration.getDefault().getTempDirectory();
            String projectSafeName = SystemUtils.ensurePathAndURLSafeName(project.getName());
            File folder = File.createTempFile("rebelxml-" + projectSafeName, "", tempDirectory);
            folder.delete();
            File file = new File(folder, "rebel.xml");

            project.setSessionProperty(tempRebelXml, file);
            return file;
        } else {
            return (File) project.getSessionProperty(tempRebelXml);
        }
    }

    private void createLinkInSource(IProject project, File rebelXml, boolean forceNew) throws CoreException {
        IFile file = getRebelXml(project);

        // On a forced run, an existing link is removed so it can be re-pointed at the new temp
        // file. Otherwise, a link whose target file has disappeared is removed. An existing
        // non-linked rebel.xml is never replaced, and no link is created over it.
        if (forceNew && file.exists() && file.isLinked()) {
            log.debug("Deleted existing rebel.xml as it is force regeneration (project: {})", project.getName());
            file.delete(true, false, null);
        } else if (file.isLinked() && !file.getLocation().toFile().exists()) {
            log.debug("Deleted existing rebel.xml as as linked target does not exist");
            file.delete(true, false, null);
        }

        if (!file.exists()) {
            // The link is created with update flags 0, which fails if the local target does not
            // exist. That is why the file is written before this method runs.
            file.createLink(new Path(rebelXml.getAbsolutePath()), 0, null);
            log.info("Created linked resource at {} linking to {} for project {}", file, rebelXml, project);
        }
    }

    /**
     * Resolves rebel.xml inside the target folder that JRebelProject reports for the project.
     */
    public IFile getRebelXml(IProject project) {
        IContainer folder = getRebeXmlSourceFolder(project);
        return folder.getFile(new Path("rebel.xml"));
    }

    private IContainer getRebeXmlSourceFolder(IProject project) {
        JRebelProject jrebelProject = new JRebelProject(project);
        return jrebelProject.getRebelXmlTargetFolder();
    }

    private boolean isEligibleForExternalGen(IProject project) {
        return ProjectHelper.isJavaProject(project);
    }

    /**
     * Content is written only when the temp file does not yet exist, so the content from the first
     * write is kept across builds until forceNew supplies a new path. writeStringToFile is called
     * without a charset, so it uses the platform default encoding.
     */
    private void writeRebelXmlToTarget(IProject project, File rebelXml) throws IOException {
        if (!rebelXml.exists()) {
            File parentFile = rebelXml.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            EclipseIdeProject module = new EclipseIdeProject(project);
            FileUtils.writeStringToFile(rebelXml, module.getSavedRebelXmlContent());
            log.info("Wrote rebel.xml base on stored file to {} for project {}", rebelXml, project);
        }
    }
}
