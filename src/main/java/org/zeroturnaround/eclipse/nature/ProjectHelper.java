/*
 * Classifies Eclipse projects by their nature IDs and finds JRebel configuration files inside
 * them. The recognised kinds are Java, Maven, Gradle, EAR-style WTP and standalone projects, and
 * the files are rebel.xml and rebel-remote.xml. Most nature tests go through hasNature, which
 * treats a null, closed or failing project as lacking the nature. isJRebelProject combines the
 * project's disabled flag, its JRebel nature and a rebel.xml lookup, and it may attach the nature
 * through ProjectNatureUtil as a side effect. The file lookup tries the project's custom XML
 * folder first. It then walks the resolved classpath in this order: source folders, per-entry
 * output folders, and finally the default output location. A project without a Java model falls
 * back to a resource visitor.
 */
package org.zeroturnaround.eclipse.nature;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

/**
 * Helper module for handling project natures and files.
 * 
 * <h2>Java and Standalone projects</h2>
 * 
 * Standalone projects are projects that have the Java nature but neither the
 * WTP facet nature nor the WTP module core nature.
 * 
 * <h2>J2EE and Dynamic web projects</h2>
 * 
 * EAR projects are projects without the Java nature that have the WTP facet
 * nature or the WTP module core nature.
 */
public class ProjectHelper {

    private static final Log log = Log.getInstance(ProjectHelper.class);

    public static final String MAVEN_NATURE_ID = "org.eclipse.m2e.core.maven2Nature";

    private static final String GRADLE_NATURE_ID = "org.eclipse.buildship.core.gradleprojectnature";

    public static final String REBEL_XML = "rebel.xml";

    public static final String REBEL_REMOTE_XML = "rebel-remote.xml";

    /**
     * Folder names given to the resource visitor when a project has no Java model. Arrays.asList
     * makes this list fixed-size, so adding to it or removing from it throws.
     */
    public static final List<String> DEFAULT_OUT_FOLDERS = Arrays.asList("target", "bin", "build");

    /**
     * The isOpen test matters because getNature throws on a closed project. On an open project
     * without the nature, getNature returns null, so callers must handle null in both cases.
     */
    public static JRebelProject getJRebelProject(IProject project) throws CoreException {
        // project may have been closed
        return project.isOpen() ? (JRebelProject) project.getNature("org.zeroturnaround.eclipse.jrebelNature") : null;
    }

    public static boolean isJavaProject(IProject project) {
        return hasNature(project, "org.eclipse.jdt.core.javanature");
    }

    public static boolean isMavenProject(IProject project) {
        return hasNature(project, MAVEN_NATURE_ID);
    }

    public static boolean isGradleProject(IProject project) {
        return hasNature(project, GRADLE_NATURE_ID);
    }

    /**
     * The Java test runs first. A project with the Java nature plus WTP natures is therefore never
     * an EAR project, even though isJavaProject reports it as Java.
     */
    public static boolean isEarProject(IProject project) {
        if (isJavaProject(project)) {
            return false;
        }
        if (hasNature(project, "org.eclipse.wst.common.project.facet.core.nature")
            || hasNature(project, "org.eclipse.wst.common.modulecore.ModuleCoreNature")) {
            return true;
        }
        return false;
    }

    /**
     * The tests run in a fixed order and each failure is logged. The Java nature is required, and
     * either WTP nature then rules the project out.
     */
    public static boolean isStandaloneProject(IProject project) {
        if (!hasNature(project, "org.eclipse.jdt.core.javanature")) {
            log.debug("{} Does not have Java nature", project);
            return false;
        }

        if (hasNature(project, "org.eclipse.wst.common.project.facet.core.nature")) {
            log.debug("{} Has o.e.w.c.p.f.c.nature", project);
            return false;
        }

        if (hasNature(project, "org.eclipse.wst.common.modulecore.ModuleCoreNature")) {
            log.debug("{} Has o.e.w.c.m.ModuleCoreNature", project);
            return false;
        }

        return true;
    }

    /**
     * Whether JRebel is active for the project.
     * 
     * If the project has no JRebel nature yet, automatic nature addition is
     * enabled and the Java project has a rebel.xml, the JRebel nature is added.
     */
    public static boolean isJRebelProject(IProject project) {
        // A null or closed project returns false before a JRebelProject is built.
        if (project == null || !project.isOpen()) {
            return false;
        }

        try {
            JRebelProject rebelProject = new JRebelProject(project);
            // The disabled flag is checked before the nature, so a disabled project reports false
            // even when it carries the JRebel nature.
            if (rebelProject.isJRebelDisabled()) {
                return false;
            }

            if (hasJRebelNature(project)) {
                return true;
            }

            // Automatic addition needs both the preference and the Java nature, so a non-Java
            // project never gains the nature here.
            if (!isAutoAddJRebelNature() || !hasNature(project, "org.eclipse.jdt.core.javanature")) {
                return false;
            }

            boolean hasRebelXml = hasRebelXml(project);

            if (hasRebelXml) {
                // addNatureTo returns without changes if the project is closed or already lists
                // the nature.
                ProjectNatureUtil.addNatureTo(project, null, "org.zeroturnaround.eclipse.jrebelNature");
            }

            // The nature is re-read after the attempted addition. The result is true only when
            // rebel.xml exists and the nature is now attached to the project.
            rebelProject = getJRebelProject(project);
            if (hasRebelXml && rebelProject != null) {
                return true;
            }

            return false;
        } catch (CoreException e) {
            // A CoreException is logged, and the project is treated as not JRebel-enabled.
            log.error(e);
        }

        return false;
    }

    private static boolean isAutoAddJRebelNature() {
        // Reads the plugin's boolean preference "jrebelAutoNature".
        return RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelAutoNature");
    }

    public static boolean hasJRebelNature(IProject project) {
        return hasNature(project, "org.zeroturnaround.eclipse.jrebelNature");
    }

    /**
     * A CoreException thrown by project.hasNature is logged at warn level and treated as the
     * nature being absent.
     */
    public static boolean hasNature(final @Nullable IProject project, String nature) {
        if (project == null || !project.isOpen()) {
            return false;
        }
        try {
            return project.hasNature(nature);
        } catch (CoreException e) {
            log.warn(e);
        }
        return false;
    }

    public static boolean isJRebelRemotingProject(IProject project) {
        // If no provider is registered under this hook ID, every project counts as non-remoting.
        IRebelRemotingProvider remotingProvider = Hooks.getHookOpt(IRebelRemotingProvider.class, "org.zeroturnaround.eclipse.remotingProvider");
        if (remotingProvider != null) {
            return remotingProvider.isRemotingProject(project);
        } else {
            return false;
        }
    }

    /**
     * True when either the custom-folder lookup or the classpath search finds rebel.xml.
     */
    private static boolean hasRebelXml(IProject project) {
        if (getRebelXml(project) != null) {
            return true;
        }
        return false;
    }

    public static boolean hasRebelRemoteXml(IProject project) {
        if (getRebelRemoteXml(project) != null) {
            return true;
        }
        return false;
    }

    /**
     * rebel.xml may also be found in output folders, because sourceOnly is false. rebel-remote.xml
     * is looked up with sourceOnly true, so only source folders are searched, plus the project
     * root when the default output location is the root.
     */
    public static IFile getRebelXml(IProject project) {
        return getProjectConfFile(project, REBEL_XML, false);
    }

    public static IFile getRebelRemoteXml(IProject project) {
        return getProjectConfFile(project, REBEL_REMOTE_XML, true);
    }

    /**
     * A file in the custom XML folder takes precedence over any copy on the classpath.
     */
    private static IFile getProjectConfFile(IProject project, String fileName, boolean sourceOnly) {
        IFile customFile = getProjectCustomXmlFile(project, fileName);
        if (customFile != null) {
            return customFile;
        }
        return findClasspathFile(project, fileName, sourceOnly);
    }

    /**
     * A null custom folder, or a missing file in it, yields null. The caller then falls through to
     * the classpath search.
     */
    private static IFile getProjectCustomXmlFile(IProject project, String fileName) {
        JRebelProject jrebelProject = new JRebelProject(project);
        IContainer location = jrebelProject.getProjectCustomXmlFolder();

        if (location == null) {
            return null;
        }

        IFile rebelFile = location.getFile(Path.fromPortableString(fileName));
        return rebelFile.exists() ? rebelFile : null;
    }

    /**
     * Returns the first match in this order: each source entry's folder, then each source entry's
     * own output folder (only when sourceOnly is false), then the project's default output
     * location. A closed project or any exception yields null.
     */
    public static IFile findClasspathFile(IProject project, String filename, boolean sourceOnly) {
        if (!project.isOpen()) {
            return null;
        }
        try {
            log.trace("findClasspathFile '{}', {}, {}", project.getName(), filename, sourceOnly);
            IJavaProject javaProject = EclipseUtil.getJavaProject(project);
            if (javaProject != null) {
                IWorkspaceRoot root = project.getWorkspace().getRoot();
                // Passing true ignores classpath entries that cannot be resolved, instead of
                // failing the whole lookup.
                IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
                for (IClasspathEntry cp : classpath) {
                    // Only source entries are examined. A source entry whose path equals the
                    // project's full path is searched at the project root through project.getFile.
                    if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
                        if (cp.getPath().equals(project.getFullPath())) {
                            IFile file = project.getFile(filename);
                            if (file.exists()) {
                                return file;
                            }
                        } else {
                            // The entry path is a full workspace path, so the folder is resolved
                            // from the workspace root and not from the project.
                            IFolder folder = root.getFolder(cp.getPath());
                            IFile file = folder.getFile(filename);
                            // use getLocation().toFile().exist to also detect
                            // linked resources
                            if (file.getLocation().toFile().exists()) {
                                return file;
                            }
                        }
                    }
                }
                // Source entries that use the default output have a null output location, so this
                // pass only visits entries that have their own output folder.
                if (!sourceOnly) {
                    for (IClasspathEntry cp : classpath) {
                        if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getOutputLocation() != null) {
                            if (cp.getOutputLocation().equals(project.getFullPath())) {
                                IFile file = project.getFile(filename);
                                if (file.exists()) {
                                    return file;
                                }
                            } else {
                                IFolder folder = root.getFolder(cp.getOutputLocation());
                                IFile file = folder.getFile(filename);
                                // Unlike the source pass, this pass relies on the workspace
                                // existence check and not on the file-system location.
                                if (file.exists()) {
                                    return file;
                                }
                            }
                        }
                    }
                }
                // When the default output location is the project root, the root is checked even
                // if sourceOnly is true. A separate output folder is checked only when sourceOnly
                // is false.
                if (javaProject.getOutputLocation().equals(project.getFullPath())) {
                    IFile file = project.getFile(filename);
                    if (file.exists()) {
                        return file;
                    }
                } else {
                    if (!sourceOnly) {
                        IFolder folder = root.getFolder(javaProject.getOutputLocation());
                        IFile file = folder.getFile(filename);
                        if (file.exists()) {
                            return file;
                        }
                    }
                }
            } else {
                // A project without a Java model is walked by the visitor. The visitor's found
                // file, or null, is the result.
                MyResourceVisitor visitor2 = new MyResourceVisitor(filename, null, DEFAULT_OUT_FOLDERS);
                project.accept(visitor2);
                if (visitor2.getFoundFile() == null) {
                    return null;
                }
                return visitor2.getFoundFile();
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged, and the method returns null.
            log.error(e);
        }
        return null;
    }

    /**
     * Search the deploy folders (folders with classes inside) for an existing file
     */
    public static Set<String> findClasspathFileFolders(IProject project, String filename, boolean sourceOnly) {
        // A closed project yields null. Other failures return the set collected so far, which is
        // never null.
        if (!project.isOpen()) {
            return null;
        }
        // Insertion order follows the search order. Each candidate folder is added before its
        // existence test, so the set holds every folder examined up to and including the one
        // containing the file. For example, with source folders src and res and the file in res,
        // the set holds both entries and the search stops.
        Set<String> ret = new LinkedHashSet<String>();

        try {
            IJavaProject javaProject = EclipseUtil.getJavaProject(project);
            if (javaProject != null) {
                IWorkspaceRoot root = project.getWorkspace().getRoot();
                IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
                for (IClasspathEntry cp : classpath) {
                    if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
                        if (cp.getPath().equals(project.getFullPath())) {
                            IFile file = project.getFile(filename);
                            // Entries at the project root are recorded as the path string. Other
                            // folders are recorded through the folder object's toString, so the
                            // set mixes the two formats.
                            ret.add(cp.getPath().toString());
                            if (file.exists()) {
                                return ret;
                            }
                        } else {
                            IFolder folder = root.getFolder(cp.getPath());
                            IFile file = folder.getFile(filename);
                            ret.add(folder.toString());
                            if (file.exists()) {
                                return ret;
                            }
                        }
                    }
                }
                if (!sourceOnly) {
                    for (IClasspathEntry cp : classpath) {
                        if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getOutputLocation() != null) {
                            if (cp.getOutputLocation().equals(project.getFullPath())) {
                                IFile file = project.getFile(filename);
                                ret.add(cp.getOutputLocation().toString());
                                if (file.exists()) {
                                    return ret;
                                }
                            } else {
                                IFolder folder = root.getFolder(cp.getOutputLocation());
                                IFile file = folder.getFile(filename);
                                ret.add(folder.toString());
                                if (file.exists()) {
                                    return ret;
                                }
                            }
                        }
                    }
                }
                if (javaProject.getOutputLocation().equals(project.getFullPath())) {
                    IFile file = project.getFile(filename);
                    ret.add(javaProject.getOutputLocation().toString());
                    if (file.exists()) {
                        return ret;
                    }
                } else {
                    // This mirrors findClasspathFile: a separate default output folder is recorded
                    // and checked only when sourceOnly is false.
                    if (!sourceOnly) {
                        IFolder folder = root.getFolder(javaProject.getOutputLocation());
                        IFile file = folder.getFile(filename);
                        ret.add(folder.toString());
                        if (file.exists()) {
                            return ret;
                        }
                    }
                }
            } else {
                // Without a Java model, the set holds at most the visitor's found file, recorded
                // as the file's toString, and is otherwise empty.
                MyResourceVisitor visitor2 = new MyResourceVisitor(filename, null, DEFAULT_OUT_FOLDERS);
                project.accept(visitor2);
                if (visitor2.getFoundFile() == null) {
                    return ret;
                }
                ret.add(visitor2.getFoundFile().toString());
                return ret;
            }
        } catch (Exception e) {
            // The folders already added stay in the returned set after the error is logged.
            log.error(e);
        }

        return ret;
    }

    /**
     * Diagnostic only: logs whether each listed nature is present and changes nothing. A null
     * project is ignored.
     */
    public static void checkNatures(IProject project) {

        if (project == null) {
            return;
        }
        log.debug("checking natures for project {}", project.getName());

        String[] natureIds = new String[] { "org.zeroturnaround.eclipse.jrebelNature",
                "org.zeroturnaround.eclipse.remoting.remotingNature",
                "org.eclipse.jdt.core.javanature",
                "org.eclipse.m2e.core.maven2Nature",
                "org.eclipse.wst.common.project.facet.core.nature",
                "org.eclipse.wst.common.modulecore.ModuleCoreNature" };

        for (String natureId : natureIds) {
            log.debug("has nature {}: {}", natureId, hasNature(project, natureId));
        }
    }

    /**
     * Because isEarProject already excludes Java projects, this returns true when the project has
     * the Java nature or has either WTP nature.
     */
    public static boolean isEligibleForJRebel(IProject project) {
        if (!isJavaProject(project)) {
            if (!isEarProject(project)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null file is ignored. A non-linked file is first copied to the project's JRebel backup
     * before it is deleted. The delete call forces removal and keeps no local history. A
     * CoreException is logged, not thrown.
     */
    public static void deleteWithBackup(IProject project, IFile xml) {
        if (xml != null) {
            try {
                // Linked files are not backed up
                if (!xml.isLinked()) {
                    RebelConfBackupUtil.backupToProject(project.getLocation().toFile(), xml.getLocation().toFile(), RebelConfBackupUtil.Product.ECLIPSE);
                }
                xml.delete(true, false, null);
            } catch (CoreException e) {
                log.error(e);
            }
        }
    }

    @NotNull
    public static List<EclipseIdeProject> getJRebelEclipseModules() {
        // Each enabled module is cast to EclipseIdeProject. A JRebel-enabled module of any other
        // IdeModule type would throw ClassCastException here.
        List<EclipseIdeProject> result = new ArrayList<>();
        for (IdeModule module : IdeInstance.getInstance().getModules()) {
            if (module.isJRebelEnabled()) {
                result.add((EclipseIdeProject) module);
            }
        }

        return result;
    }
}
