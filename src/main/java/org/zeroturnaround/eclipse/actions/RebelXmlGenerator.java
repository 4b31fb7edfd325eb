/*
 * Builds rebel.xml content for an Eclipse project and writes it into a chosen workspace folder.
 * Static helpers turn a selection into projects and generators, and
 * findBestSourceFolderForRebelXml picks the target folder. For Java projects it searches the
 * source roots. For other projects it tries locator hooks, a stored deployment path and
 * APP-INF/classes or classes folders. generateIn collects output directories and a web content
 * directory, builds the XML through RebelXml plus contributed entries, and hands it to
 * writeToFile. After each write, a persistent project property holds the file's last-modified time
 * and a project preference holds a token derived from the content. When checkFileTimestamp is
 * true, an existing file is only overwritten if its time still matches the stored one, and a
 * backed-up copy may be restored instead of generating.
 */
package org.zeroturnaround.eclipse.actions;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.IRebelWebContentDirProvider;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.eclipse.actions.extension.RebelWebEntry;
import org.zeroturnaround.eclipse.actions.extension.RebelXmlContributionProcessor;
import org.zeroturnaround.eclipse.nature.MyResourceVisitor;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.RemoteModuleName;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.CommonRebelXmlUtils;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

/**
 * Each instance is bound to one project and its possibly null Java project. A null Java project
 * sends both folder lookup and generation down their non-Java branches.
 */
public class RebelXmlGenerator {

	/**
	 * Key under the project's "org.zeroturnaround.eclipse" preference node.
	 * saveGenerationInvariantToken writes a token derived from the last written XML here, and
	 * restoreRebelXml passes it to the backup restore.
	 */
	private static final String REBEL_XML_GENERATION_INVARIANT_TOKEN = "rebel.xml.generation.invariant.token";
	private static final Log log = Log.getInstance(RebelXmlGenerator.class);
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlGenerator.class);
	/**
	 * Read once at class load. overwriteFile returns it in timestamp-checked mode when rebel.xml
	 * does not exist yet, or when the stored timestamp cannot be read or parsed.
	 */
	private static final boolean AUTOGENERATE_REBEL_XML = RebelConf.getBooleanOrDefault("rebel.ide.autogenerate_rebel_xml", true);

	public static final String MVN_SRC_MAIN_RESOURCES = "src/main/resources";
	private static final String EAR_MVN_SOURCE = "src/main/application/APP-INF/classes";
	private static final String EAR_ECLIPSE_SOURCE = "EarContent/APP-INF/classes";
	private static final String MVN_TEST_CLASSES = "target/test-classes";
	/**
	 * Persistent project property holding rebel.xml's lastModified as a decimal string, refreshed
	 * after every allowed write and compared by overwriteFile.
	 */
	private static final QualifiedName REBEL_XML_TIMESTAMP = new QualifiedName(RebelXmlGenerator.class.getName(), "rebelXmlTimestamp");

	/**
	 * Persistent project property holding a portable path string; findNonJavaResourceLocation
	 * appends APP-INF/classes to it before trying the fixed layouts.
	 */
	public static final QualifiedName DEPLOYMENT_PATH_QUALIFIER = new QualifiedName("org.zeroturnaround.eclipse", "deploymentPath");

	private final IJavaProject javaProject;
	private final IProject project;

    /**
     * Test applied by findInResourceLocations; the first source directory it accepts is returned.
     */
    private interface ContainerPredicate<T> {
        boolean matches(@NotNull T container);
    }

    /**
     * Pairs the folder that receives rebel.xml with whether getPortablePath should turn absolute
     * locations into relative ones.
     */
    public static final class Input {
		final IContainer container;
		final boolean useRelativePaths;

		public Input(@NotNull IContainer container, boolean useRelativePaths) {
			this.container = container;
			this.useRelativePaths = useRelativePaths;
		}
	}
	/**
	 * Package-private; outside callers go through forProject, which rejects null and closed
	 * projects before construction.
	 */
	RebelXmlGenerator(@NotNull IProject project, @Nullable IJavaProject javaProject) {
		this.project = project;
		this.javaProject = javaProject;
	}

    @NotNull
    public static List<IProject> getProjectsFromSelection(ISelection selection) {
        // Null, empty and non-structured selections all give an immutable empty list, so callers
        // can iterate without checks.
        if (selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
            return Collections.emptyList();
        }
        List<IProject> list = new ArrayList<IProject>();
        final IStructuredSelection ss = (IStructuredSelection) selection;
        // Keeps selection order. Projects are taken directly, adaptables through their IProject
        // adapter, and anything else is logged and skipped.
        for (final Object element : ss.toList()) {
            if (element instanceof IProject) {
                list.add((IProject)element);
            } else if (element instanceof IAdaptable) {
                Object project = (((IAdaptable)element).getAdapter(IProject.class));
                list.add((IProject)project);
            } else {
                log.warn("Unable to map selection to project: {}, '{}'", element.getClass(), element);
            }
        }
        return list;
    }

    @Nullable
    public static IProject getProjectFromSelection(ISelection selection) {
        List<IProject> project = getProjectsFromSelection(selection);
        // Only the first selected project counts; null when nothing maps to a project.
        return !project.isEmpty() ? project.get(0) : null;
    }

    /**
     * One generator per open selected project; closed ones are skipped.
     */
    @NotNull
    public static List<RebelXmlGenerator> forEachProjectInSelection(ISelection selection) {
        List<RebelXmlGenerator> generators = new ArrayList<RebelXmlGenerator>();
        // Projects for which forProject returns null are dropped, so the result can be shorter
        // than the selection.
        for (IProject project : getProjectsFromSelection(selection)) {
            RebelXmlGenerator generator = forProject(project);
            if (generator != null) {
                generators.add(generator);
            }
        }
        return generators;
    }

    @Nullable
    public static RebelXmlGenerator forProject(@Nullable IProject project) {
        // Closed projects get no generator because the later resource and classpath calls need an
        // open project.
        if (project == null || !project.isOpen()) {
            return null;
        }
        // A null result here still yields a generator, one that takes the non-Java branches.
        IJavaProject javaProject = EclipseUtil.getJavaProject(project);
        return new RebelXmlGenerator(project, javaProject);
    }

	/**
	 * Resolves the path against the project's file system location and checks the disk directly;
	 * any exception counts as absent.
	 */
	private static boolean pathExists(IProject project, IPath path) {
		try {
			IPath projectPath = project.getLocation().append(path);
			if (projectPath == null) {
				return false;
			}

			return projectPath.toFile().exists();
		} catch (Exception ignored) {
		}

		return false;
	}

	@NotNull
	public IContainer findBestSourceFolderForRebelXml() throws CoreException {
		log.debug("findBestSourceFolderForRebelXml, {}", project);
		if (javaProject == null) {
			return findNonJavaResourceLocation(project);
		}

        // A null result from the source-root search makes the project root itself the target.
        IContainer foundResource = findInProjectSourceRoots(javaProject);
        return foundResource != null ? foundResource : javaProject.getProject();
    }

    /**
     * Asks every locator hook in list order. The first non-null path is created if missing,
     * registered as a source folder and returned. Null only when no hook answers.
     */
    private static IContainer findResourceLocationViaLocators(IProject project) throws CoreException {
        List<IRebelXmlLocator> hookList = Hooks.getHookList(IRebelXmlLocator.class, "org.zeroturnaround.rebel.xml.location.v3");
        for (IRebelXmlLocator locator : hookList) {
            log.debug("Found RebelXmlLocator {}", locator);
            IPath resource = locator.getRebelXmlLocation(new EclipseIdeProject(project));
            // returning the first good resource;
            if (resource != null) {
                return resolveFolderAndCreate(project, resource);
            }
        }
        return null;
    }

	/**
	 * Candidates are tried in this order: locator hooks, the stored deployment path, the two fixed
	 * EAR layouts, then a tree search for APP-INF/classes and then for classes. A CoreException
	 * anywhere is logged and the project root is returned.
	 */
	private IContainer findNonJavaResourceLocation(IProject project) throws CoreException {
		try {
            IContainer locatorLocation = findResourceLocationViaLocators(project);
            if (locatorLocation != null) {
                return locatorLocation;
            }
			String portablePath = project.getPersistentProperty(DEPLOYMENT_PATH_QUALIFIER);
			if(portablePath != null) {
				IPath path = Path.fromPortableString(portablePath);
				log.info("session contains deployment path " + path);
				// For example, a stored path "ear" is checked as "ear/APP-INF/classes" and used
				// only if that directory exists on disk.
				path = path.append("APP-INF/classes");
				if(pathExists(project, path)) {
					log.info("found DEPLOYMENT_PATH");
					return project.getFolder(path);
				} else {
					log.info("path doesn't exist " + path);
				}
			}

			IPath path = new Path(EAR_MVN_SOURCE);
			if (pathExists(project, path)) {
				log.info("found EAR_MVN_SOURCE");
				return project.getFolder(path);
			}

			path = new Path(EAR_ECLIPSE_SOURCE);
			if (pathExists(project, path)) {
				log.info("found EAR_ECLIPSE_SOURCE");
				return project.getFolder(path);
			}

			// MyResourceVisitor walks the project tree, and the folder it reports, if any, is used
			// as is.
			MyResourceVisitor visitor = new MyResourceVisitor(null, "APP-INF/classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
			project.accept(visitor);
			if (visitor.getFoundFolder() != null) {
				return visitor.getFoundFolder();
			}

			// fall back to any "classes" folder
			visitor = new MyResourceVisitor(null, "classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
			project.accept(visitor);
			if (visitor.getFoundFolder() != null) {
				return visitor.getFoundFolder();
			}
		} catch (CoreException e) {
			log.warn(e);
		}
		return project.getProject();
	}

	@Nullable
    private static IContainer findInProjectSourceRoots(@NotNull IJavaProject javaProject) throws CoreException {
        // Each step runs only when the earlier ones found nothing. The locator step may create a
        // folder and rewrite the classpath as a side effect.
        IContainer foundResource = findExistingXmlFolder(javaProject);

        if (foundResource == null) {
            foundResource = findDefaultResourceDirectory(javaProject);
        }
        if (foundResource == null) {
            foundResource = findResourceLocationViaLocators(javaProject.getProject());
        }

        // final fallback
        if (foundResource == null) {
            // Null only when the project has no existing source directories and no locator
            // answered.
            foundResource = getAphabeticallyFirstSourceFolder(javaProject);
        }

        return foundResource;
    }

    private static IContainer findExistingXmlFolder(IJavaProject javaProject) throws JavaModelException {
        // Requires a file member named rebel.xml; a folder with that name does not count.
        ContainerPredicate<IContainer> filter = it -> it.findMember("rebel.xml") instanceof IFile;
        return findInResourceLocations(javaProject, filter);
    }

    private static IContainer findDefaultResourceDirectory(IJavaProject javaProject) throws JavaModelException {
        // Compares the whole project-relative path, so a nested "module/src/main/resources" root
        // does not match.
        ContainerPredicate<IContainer> filter = it -> new Path(MVN_SRC_MAIN_RESOURCES).equals(it.getProjectRelativePath());
        return findInResourceLocations(javaProject, filter);
    }

    @Nullable
    private static IContainer findInResourceLocations(IJavaProject javaProject, ContainerPredicate<IContainer> filter) throws JavaModelException {
        // Search order follows the package fragment root order reported by JDT.
        for (IContainer container : getAllSourceDirectories(javaProject)) {
            if (filter.matches(container)) {
                return container;
            }
        }

        return null;
    }

    private static List<IContainer> getAllSourceDirectories(IJavaProject javaProject) throws JavaModelException {
        List<IContainer> sources = new ArrayList<>();
        // Only existing roots of kind K_SOURCE whose resource is an existing container are kept,
        // which drops archive and binary roots.
        for (IPackageFragmentRoot pkgRoot : javaProject.getPackageFragmentRoots()) {
            if (pkgRoot.exists() && pkgRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
                IResource resource = pkgRoot.getResource();
                if (resource.exists() && resource instanceof IContainer) {
                    sources.add((IContainer)resource);
                }
            }
        }
        return sources;
    }

    private static IContainer getAphabeticallyFirstSourceFolder(IJavaProject javaProject) throws JavaModelException {
        List<IContainer> sources = getAllSourceDirectories(javaProject);

        if (!sources.isEmpty()) {
            // Sorts by project-relative path text, so for example "src/main/java" comes before
            // "src/main/resources".
            Collections.sort(sources, new Comparator<IContainer>() {
                @Override
                public int compare(IContainer o1, IContainer o2) {
                    return o1.getProjectRelativePath().toString().compareTo(o2.getProjectRelativePath().toString());
                }
            });

            return sources.get(0);
        }

        return null;
    }

    // Creates the folder if missing and registers it as a source folder on the project's classpath,
    // adding exclusions to any existing source entries that contain it.
    @NotNull
    static IFolder resolveFolderAndCreate(IProject project, IPath path) throws CoreException {
        // An existing folder is returned as is, leaving the classpath untouched.
        IFolder folder = project.getFolder(path);
        if (!folder.exists()) {
            // The directory is created through java.io, so the refresh that follows is what makes
            // the workspace see it.
            File file = folder.getLocation().toFile().getAbsoluteFile();
            log.debug("Creating resource directory: {}", file);
            // return value is whether directories were created; may not be created if exists
            if (!file.mkdirs() && !file.exists()) {
                log.warn("Necessary folder at {} might not have been created", path);
            }
            // if folders were not created, refresh shouldn't hurt either
            folder.refreshLocal(IResource.DEPTH_ZERO, null);

            // A classpath failure is only logged; the folder is still returned and used as the
            // target.
            try {
                addToClasspath(project, folder);
            } catch (Exception e) {
                log.error("Could not add {} to classpath", folder, e);
            }
        }
        return folder;
    }

    /**
     * Rebuilds the raw classpath in its original order, giving enclosing entries an exclusion,
     * then appends the new folder as the last source entry. Non-Java projects are left unchanged.
     */
    private static void addToClasspath(IProject project, IFolder folder) throws CoreException {
        IJavaProject javaProject = EclipseUtil.getJavaProject(project);
        if (javaProject == null) {
            return;
        }
        List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
        List<IClasspathEntry> newClasspath = new ArrayList<IClasspathEntry>();
        IPath newFolderPath = folder.getFullPath();

        // Process existing classpath entries possibly updating them
        for (IClasspathEntry entry : classpath) {
            newClasspath.add(getEntryWithExclusion(entry, newFolderPath));
        }
        // Add the new folder as a source entry
        newClasspath.add(JavaCore.newSourceEntry(newFolderPath));
        javaProject.setRawClasspath(newClasspath.toArray(new IClasspathEntry[0]), null);
    }

    private static IClasspathEntry getEntryWithExclusion(IClasspathEntry entry, IPath newFolderPath) {
        IPath sourcePath = entry.getPath();
        // Entries whose path does not enclose the new folder pass through unchanged.
        if (!sourcePath.isPrefixOf(newFolderPath)) {
            return entry;
        }
        // Need to modify the source entry to cope with the new folder:
        // Adding an 'exclude' for the new folder on this source folder.
        IPath exclusion = newFolderPath.makeRelativeTo(sourcePath);
        // A trailing separator makes the pattern cover the whole folder subtree, not just a single
        // name.
        if (!exclusion.hasTrailingSeparator()) {
            exclusion = exclusion.addTrailingSeparator();
        }
        IPath[] exclusionPatterns = entry.getExclusionPatterns();
        // An existing identical pattern leaves the entry as is, so repeated calls do not pile up
        // duplicates.
        if (!ArrayUtils.contains(exclusionPatterns, exclusion)) {
            IPath[] newExclusionPatterns = ArrayUtils.add(exclusionPatterns, exclusion);
            log.warn("Updating existing source entry {} by adding exclusion to support adding new classpath entry {}",
                    sourcePath, exclusion, newFolderPath);
            return JavaCore.newSourceEntry(sourcePath, entry.getInclusionPatterns(), newExclusionPatterns, entry.getOutputLocation(),
                    entry.getExtraAttributes());
        }
        return entry;
    }

	/**
	 * Wraps generateIn so failures are reported in the plugin console, which is opened, instead of
	 * being thrown to the caller.
	 */
	public void generate(Input genInput, boolean checkFileTimestamp, String reasonInfo) {
		try {
			generateIn(genInput, checkFileTimestamp, reasonInfo);
		} catch (Exception e) {
			consoleLog.error("Generating rebel.xml to {} failed ({}).", genInput.container.getFullPath(), e.getMessage());
			ConsoleLog.open();
		}
	}

	/**
	 * Asked for by the user, so an existing rebel.xml is overwritten.
	 */
	public void generateIn(Input genInput) throws CoreException {
		generateIn(genInput, false, "Generate rebel.xml action");
	}

	public void generateIn(Input genInput, boolean checkFileTimestamp, String reasonInfo) throws CoreException {
		log.trace("generateIn checkFileTimestamp=" + checkFileTimestamp);

		// The LinkedHashSet keeps first-seen order and drops repeats, such as the default output
		// added for each source entry and again at the end.
		IContainer location = genInput.container;
		IWorkspaceRoot root = project.getWorkspace().getRoot();
		Set<String> classpathDirs = new LinkedHashSet<String>();

		// This branch skips the backup restore and the classpath scan. It only uses the class
		// directory from the build config and the project's web-app folder.
		if (isGrailsProject(project)) {
			List<String> classpath = getGrailsTargetPath(project);
			String webDir = project.getLocation().append("web-app").toPortableString();
			writeToFile(location, getRebelXml(classpath, webDir, genInput), checkFileTimestamp, reasonInfo);
			return;
		}

		// The non-Java branch writes at most one classes directory, found by the same tree search
		// as the folder lookup, and no web section.
		if (javaProject == null) {
			log.info("generateIn() for non-java");
			IFolder outputFolder = null;
			MyResourceVisitor visitor = new MyResourceVisitor(null, "APP-INF/classes",
					ProjectHelper.DEFAULT_OUT_FOLDERS);
			project.accept(visitor);
			if (visitor.getFoundFolder() != null) {
				outputFolder = visitor.getFoundFolder();
			}
			if (outputFolder == null) {
				// fall back to any "classes" folder
				visitor = new MyResourceVisitor(null, "classes", ProjectHelper.DEFAULT_OUT_FOLDERS);
				project.accept(visitor);
				if (visitor.getFoundFolder() != null) {
					outputFolder = visitor.getFoundFolder();
				}
			}
			if (outputFolder != null) {
				classpathDirs.add(getPortablePath(outputFolder.getLocation(), genInput.useRelativePaths));
			}

			String rebelXmlContent = getRebelXml(classpathDirs, null, genInput);
			writeToFile(location, rebelXmlContent, checkFileTimestamp, reasonInfo);
			return;
		}

		// Only timestamp-checked runs may restore a backup; a successful restore replaces
		// generation entirely, and the refresh lets the workspace see the restored file.
		if (checkFileTimestamp && restoreRebelXml(location)) {
			log.info("Using existing backed up rebel.xml");
			location.refreshLocal(IResource.DEPTH_ONE, null);
			return;
		}

		// When a contributor handles the default entries, classpathDirs stays empty here and only
		// contributed entries reach the XML.
		if (!RebelXmlContributionProcessor.isDefaultClasspathEntriesHandledByContributor(project)) {
			IPath output = null;
			if (javaProject.getOutputLocation().equals(project.getFullPath())) {
				// in case default output is the project folder itself
				output = project.getLocation();
			} else {
				// The workspace root can only give a folder for a path below a project, hence the
				// separate project-root case above.
				output = root.getFolder(javaProject.getOutputLocation()).getLocation();
			}
			// The resolved classpath is taken with unresolvable entries ignored. Only source
			// entries contribute: their own output folder when set, otherwise the default output.
			IClasspathEntry[] classpath = javaProject.getResolvedClasspath(true);
			for (IClasspathEntry cp : classpath) {
				if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					if (cp.getOutputLocation() != null) {
						// test classes are left out
						if (!cp.getOutputLocation().equals(project.getFolder(MVN_TEST_CLASSES).getFullPath())) {
							classpathDirs.add(getPortablePath(root.getFolder(cp.getOutputLocation()).getLocation(), genInput.useRelativePaths));
						}
					} else {
						classpathDirs.add(getPortablePath(output, genInput.useRelativePaths));
					}
				}
			}

			// the default output location is always added
			classpathDirs.add(getPortablePath(output, genInput.useRelativePaths));
		}

		IPath webContentLoc = null;

        // Providers are asked in hook list order, and the first non-null directory wins.
        for (IRebelWebContentDirProvider provider : getWebContentDirProviders()) {
			IPath loc = provider.getWebContentDir(project);
			// find the first
			if (loc != null) {
				webContentLoc = loc;
				break;
			}
		}
		String webContentDir = webContentLoc == null ? null : getPortablePath(webContentLoc, genInput.useRelativePaths);

		writeToFile(location, getRebelXml(classpathDirs, webContentDir, genInput), checkFileTimestamp, reasonInfo);
    }

    private boolean restoreRebelXml(@NotNull IContainer targetFolder) {
        // Both locations must exist on the local file system, otherwise nothing is restored and
        // generation proceeds.
        File root = toFile(project);
        File targetFile = toFile(targetFolder);
        if (root == null || targetFile == null) {
            log.warn("Unable to restore rebel-remote.xml, missing root: {} ({}) or target: {} ({})", project, root, targetFolder, targetFile);
            return false;
        }
        IFile rebelXml = targetFolder.getFile(new Path("rebel.xml"));
        // A linked rebel.xml is removed first; a failed delete is only logged and the restore
        // still runs.
        if (rebelXml.isLinked()) {
            try {
                rebelXml.delete(true, false, null);
            } catch (CoreException e) {
                log.error("Failed to delete linked resource");
            }
        }
        IEclipsePreferences prefsNode = new ProjectScope(project).getNode("org.zeroturnaround.eclipse");
        // Null when no generation has saved a token for this project yet.
        String ideGenToken = prefsNode.get(REBEL_XML_GENERATION_INVARIANT_TOKEN, null);
        return RebelConfBackupUtil.restoreFromProject(root, targetFile, RebelConfBackupUtil.Xml.REBEL_XML,
                RebelConfBackupUtil.Product.ECLIPSE, ideGenToken);
    }

    @Nullable
    private File toFile(IResource resource) {
        // Null for a null resource or one without a local file system location.
        if (resource == null) {
            return null;
        }
        IPath path = resource.getLocation();
        if (path == null) {
            return null;
        }
        return path.toFile();
    }

	private boolean isGrailsProject(@Nullable IProject project) {
		return ProjectHelper.hasNature(project, "org.grails.ide.eclipse.core.nature");
	}
	@NotNull
	private List<String> getGrailsTargetPath(@NotNull IProject project) {
		try {
			// Reads grails.project.class.dir from BuildConfig.groovy. The value from
			// IdeStringUtils is unquoted and trimmed, then resolved against the project location.
			File buildConfig = new File(project.getLocation().append("grails-app/conf/BuildConfig.groovy").toPortableString());
			if (buildConfig.exists()) {
				String path = IdeStringUtils.extractSingleStringGroovyParameterValue(buildConfig, "grails.project.class.dir");
				path = IdeStringUtils.unquoteString(path);
				if (!StringUtils.isEmpty(path)) {
					return Collections.singletonList(project.getLocation().append(path.trim()).toPortableString());
				}
			}
		} catch (IOException e) {
			log.error(e);
		}
		// A missing file, an empty value or an IOException all give an empty mutable list, so the
		// XML gets no classpath directories.
		return new ArrayList<String>();
	}

	private void writeToFile(@NotNull IContainer location, String content, boolean checkFileTimestamp, String reasonInfo) throws CoreException {
		// Uses the location's project-relative path first; if that parent folder does not exist,
		// the location's full path is resolved under the project instead.
		IFile rebelFile = project.getFile(location.getProjectRelativePath().append("rebel.xml"));
		if (!rebelFile.getParent().exists()) {
			rebelFile = project.getFile(location.getFullPath().append("rebel.xml"));
		}
		// A linked file is looked up through the workspace root and deleted, so the write below
		// creates a regular file.
		if (rebelFile.isLinked()) {
			rebelFile = project.getWorkspace().getRoot().getFile(rebelFile.getFullPath());
			rebelFile.delete(true, false, null);
		}
		InputStream input = new ByteArrayInputStream(content.getBytes(JavaConstants.UTF_8));
		logFileTimestamp(rebelFile);
		if (overwriteFile(rebelFile, checkFileTimestamp)) {
			log.trace("writing rebel.xml content to file");
			// Identical content is not rewritten, but the token and timestamp below are still
			// refreshed. Later timestamp checks therefore match the file as it now is.
			if (rebelFile.exists()) {
				if (contentsEqual(content, rebelFile)) {
					log.trace("Skipping updating rebel.xml as content would be the same");
				} else {
					rebelFile.setContents(input, IResource.FORCE, null);
				}
			} else {
				rebelFile.create(input, true /* force */, null);
			}

			saveGenerationInvariantToken(content);
			// getFileTimestamp reads the file after the write, so an unchanged file stores its
			// existing lastModified.
			project.setPersistentProperty(REBEL_XML_TIMESTAMP, Long.toString(getFileTimestamp(rebelFile)));
			log.info("Generated {} in {}. Trigger: {}", "rebel.xml", location.getFullPath(), reasonInfo);
		}
	}

	/**
	 * Failures are only logged; the write itself is not undone.
	 */
	private void saveGenerationInvariantToken(String content) {
		try {
			IEclipsePreferences prefsNode = new ProjectScope(project).getNode("org.zeroturnaround.eclipse");
			String token = XmlUtil.convertXMLToTextToken(content);
			prefsNode.put(REBEL_XML_GENERATION_INVARIANT_TOKEN, token);
			prefsNode.flush();
			log.trace("Saved rebel.xml IDE generation invariant token: {}", token);
		} catch (Exception ex) {
			log.warn("Failed to create rebel.xml generation invariant token", ex);
		}
	}

	/**
	 * @return whether contents in the file are equal to the content we are saving
     */
	private boolean contentsEqual(String content, @NotNull IFile rebelFile) {
		try {
			// Reads with FileUtils' default-charset method and compares the exact strings. Any
			// read failure returns false, which forces a rewrite.
			String oldContents = FileUtils.readFileToString(rebelFile.getLocation().toFile());
			boolean rebelXmlContentsEqual = content.equals(oldContents);
			log.debug("Is same rebel.xml content: {}", rebelXmlContentsEqual);
			return rebelXmlContentsEqual;
		} catch (IOException e) {
			log.warn("Failed to look up old rebel.xml content", e);
		}
		return false;
	}

	private boolean overwriteFile(IFile rebelFile, boolean checkFileTimestamp) {
		// Without timestamp checking, every call is allowed to write.
		if (!checkFileTimestamp) {
			return true;
		}
		if (rebelFile.exists()) {
			try {
				long fileTimestamp = getFileTimestamp(rebelFile);
				String generationTimestamp = project.getPersistentProperty(REBEL_XML_TIMESTAMP);
				log.trace("file timestamp: " + fileTimestamp);
				log.trace("our timestamp: " + generationTimestamp);
				// For example, stored "1000" and a file lastModified of 1000 allow the write. A
				// hand edit changes lastModified and blocks it, and a missing property also blocks
				// it.
				return generationTimestamp != null && fileTimestamp == Long.parseLong(generationTimestamp);
			} catch (CoreException e) {
				log.error("Failed to read rebel.xml generation timestamp", e);
			} catch (NumberFormatException nfe) {
				log.error("Failed to parse rebel.xml generation timestamp", nfe);
			}
		}
		return AUTOGENERATE_REBEL_XML;
	}

	private long getFileTimestamp(@NotNull IFile rebelFile) {
		IPath location = rebelFile.getLocation();
		if (location == null) {
			throw new IllegalArgumentException("file location is null");
		}
		// Milliseconds from java.io; File.lastModified gives 0 for a file that is not on disk.
		return location.toFile().lastModified();
	}

	/**
	 * Diagnostics only. The failures it catches are ignored, so logging cannot stop a write.
	 */
	private void logFileTimestamp(@NotNull IFile file) {
		log.trace("logFileTimestamp. exists=" + file.exists());
		log.trace("getLocalTimeStamp " + file.getLocalTimeStamp());
		log.trace("getModificationStamp " + file.getModificationStamp());
		log.trace("getLocation " + file.getLocation());
		try {
			File f = file.getLocation().toFile();
			log.trace("f lastModified " + f.lastModified());
		} catch (Exception ex) {
			// ignore
		}
	}

	@Nullable
	String getPortablePath(@Nullable IPath loc, boolean useRelativePaths) {
		// A null location stays null, and callers skip such entries. Without relative mode, the
		// absolute location text is returned.
		if (loc == null) {
			return null;
		} else if (!useRelativePaths) {
			return loc.toString();
		}
		IPath projectPath = project.getLocation();
		// Relative mode delegates to CommonRebelXmlUtils, passing the project location as both
		// base paths, plus the project name.
		return CommonRebelXmlUtils.getPortablePath(loc.toString(), Paths.get(projectPath.toString()), Paths.get(projectPath.toString()),project.getName());
	}

	private String getRebelXml(Collection<String> classesDirs, String webContentDir, Input genInput) {
		RemoteModuleName.getRemoteId(project);

		RebelXml rebelXml = new RebelXml(RebelXml.Product.ECLIPSE);

		// Collected directories come first in their set order, followed by contributed entries
		// with their include and exclude patterns.
		for (String classesDir : classesDirs) {
			rebelXml.addToClassPath(new RebelXml.Dir(classesDir));
		}
		//Now add contributed entries
		List<RebelClasspathEntry> classpathEntries = RebelXmlContributionProcessor.processClasspathEntries(project);

		for (RebelClasspathEntry cpEntry : classpathEntries) {
			String path = getPortablePath(cpEntry.getPath(), genInput.useRelativePaths);
			if (path == null) {
				continue;
			}
			rebelXml.addToClassPath(new RebelXml.Dir(path, cpEntry.getIncludes(), cpEntry.getExcludes()));
		}

		List<RebelWebEntry> contributedWebEntries = RebelXmlContributionProcessor.processWebEntries(project);

		// For example, a plain Java project with no provider directory and no contributed web
		// entries gets no web section at all.
		if (webContentDir != null || !contributedWebEntries.isEmpty()) {
			// Add web content entries only if there is web content, otherwise java projects would appear as webprojects in rebel.xml
			if (webContentDir != null) {
				// The provider's directory is always mapped at the root context "/", while
				// contributed entries carry their own context paths.
				rebelXml.addToWeb("/", new RebelXml.Dir(webContentDir));
			}
			for (RebelWebEntry webEntry : contributedWebEntries) {
				String path = getPortablePath(webEntry.getPath(), genInput.useRelativePaths);
				if (path == null) {
					continue;
				}
				rebelXml.addToWeb(webEntry.getContextPath(), new RebelXml.Dir(path, webEntry.getIncludes(), webEntry.getExcludes()));
			}
		}
		return rebelXml.build();
	}

    @NotNull
    private IRebelWebContentDirProvider[] getWebContentDirProviders() {
        // Array order follows the hook list, which sets provider priority in generateIn.
        List<IRebelWebContentDirProvider> providers = Hooks.getHookList(IRebelWebContentDirProvider.class, "org.zeroturnaround.eclipse.rebelWebContentDirProvider");
        return providers.toArray(new IRebelWebContentDirProvider[0]);
    }
}
