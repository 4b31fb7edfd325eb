/*
 * Eclipse project nature that binds one workspace project to the remoting base module, so that the
 * remoting layer can build its configuration and sync files against that project. setProject
 * installs the IProject, swaps in a matching EclipseIdeProject and seeds the session map of
 * deployment IDs. getConf then builds a Configuration from rebel.xml and rebel-remote.xml on first
 * use and caches it, reporting problems both to the console and as problem markers. Per-project
 * state lives in Eclipse properties: deployment IDs and per-URL hash caches are session
 * properties, while the remoting-disabled and delete-on-sync flags are persistent ones. configure
 * and deconfigure add or remove the remoting builder in the project's build spec.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseFileNavigator;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.property.BooleanProjectProperty;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public final class RemotingProject extends BaseRemoteModule implements IProjectNature, IRemotingProject {

  private static final Log log = Log.getInstance(RemotingProject.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingProject.class);

  private static final String QN_QUALIFIER = "org.zeroturnaround.eclipse.remoting";

  /**
   * Nature id
   */
  public static final String NATURE_ID = QN_QUALIFIER + ".remotingNature";

  /**
   * Marker type for configuration errors. getConf deletes all markers of this type on the project
   * and its members before each rebuild, so old errors disappear once the files are fixed.
   */
  public static final String REMOTING_PROBLEM = QN_QUALIFIER + ".rebelRemotingProblem";

  // session properties
  private static final QualifiedName QN_DEPLOYMENT_IDS = new QualifiedName(QN_QUALIFIER, "deploymentIds");

  // persistent properties
  private static final QualifiedName QN_REMOTING_DISABLED = new QualifiedName(QN_QUALIFIER, "remotingDisabled");
  private static final QualifiedName QN_AUTH_USERNAME = new QualifiedName(QN_QUALIFIER, "authUsername");
  private static final QualifiedName QN_AUTH_PASSWORD = new QualifiedName(QN_QUALIFIER, "authPassword");
  private static final QualifiedName QN_DELETE_MISSING_FILES_ON_SYNC = new QualifiedName(QN_QUALIFIER, "deleteMissingFilesOnSync");

  // session property
  private static final QualifiedName QN_HASHCACHES = new QualifiedName(QN_QUALIFIER, "fileHashCaches");

  private static final String KEY_NEW_PROJECT_DELETE_FILES_ON_SYNC_DEFAULT = "rebel.ide.remoting.delete_files_on_sync_default";


  /**
   * Null until setProject runs. It must be set before the property, marker and configuration
   * methods are called, because they use it directly.
   */
  private IProject project;

  /**
   * Cached result of getConf. It stays null after a failed build, so the next getConf call tries
   * again.
   */
  private Configuration conf;
  private IRebelRemotingProvider.SaveListener remotingGeneratorListener;

  /**
   * No-argument form used when the platform instantiates the nature; the platform supplies the
   * project afterwards through setProject.
   */
  public RemotingProject() {
    this(null);
  }

  /**
   * With a null project, the base module gets an EclipseIdeProject wrapping null and setProject is
   * skipped. A non-null project gets its IDE module built twice: once here and once by
   * setProject's override.
   */
  public RemotingProject(@Nullable IProject project) {
    super(IdeRemoting.getInstance(), new EclipseIdeProject(project));
    if (project != null) {
      setProject(project);
    }
  }

  /**
   * Builds a fresh wrapper on each call. The flag itself is stored in the project, so nothing is
   * cached here, and an unset value reads as false.
   */
  private BooleanProjectProperty deleteMissingFile() {
    return new BooleanProjectProperty(QN_DELETE_MISSING_FILES_ON_SYNC, false);
  }

  @Override
  public String getName() {
    return project == null ? "(unnamed)" : project.getName();
  }

  /**
   * Looks only at the first server from getRemoteServersForSync. It returns null when the list is
   * empty, when that server has no URI, or when its URI cannot become a URL; the last case is
   * logged as a warning.
   */
  public URL getRemoteUrl() {
    List<RemoteServerConfiguration> servers = getRemoteServersForSync();
    if (!servers.isEmpty()) {
      try {
        URI url = servers.get(0).getUrl();
        if (url  == null) {
          return null;
        }
        return url.toURL();
      } catch (MalformedURLException e) {
        log.warn("Failed to convert URI: " + servers.get(0).getUrl());
      }
    }
    return null;
  }

  @Override
  public URL[] getRemoteUrls() {
    if (project == null)
      return null;
    ArrayList<URL> serverUrls = new ArrayList<URL>();
    for (RemoteServerConfiguration server : getRemoteServersForSync()) {
      try {
        URI uri = server.getUrl();
        if (uri != null) {
          serverUrls.add(uri.toURL());
        }
      } catch (MalformedURLException e) {
        log.error("Invalid remote URL[" + server.getUrl() + "]");
      }
    }
    return (serverUrls.isEmpty()) ? null : serverUrls.toArray(new URL[serverUrls.size()]);
  }

  @Deprecated
  public void setRemoteUrl(URL remoteUrl) {
  }

  @Override
  @Deprecated
  public void setRemoteUrls(URL[] urls) {
  }

  /**
   * Builds on first use. It clears old remoting markers, resolves both XML sources, then passes
   * them with the project folder and the workspace root to ConfigurationBuilder. A
   * ConfigurationError is logged and marked, leaving conf null. A missing XML file instead throws
   * IllegalStateException from the source lookups; that exception leaves this method after its
   * marker has been added.
   */
  public Configuration getConf() {
    if (conf == null) {
      log.info("Conf is NULL, must do rebuild");
      try {
        project.deleteMarkers(REMOTING_PROBLEM, false, IResource.DEPTH_INFINITE);
      } catch (CoreException e) {
        // supress
      }

      ConfigurationSource rebelXmlSource = getRebelXmlSource();
      ConfigurationSource rebelRemoteXmlSource = getRebelRemoteXmlSource();

      try {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder(rebelXmlSource, rebelRemoteXmlSource, project.getLocation().toFile(), EclipseUtil.getWorkspaceRoot());
        conf = configurationBuilder.build();
      }
      catch (ConfigurationError ce) {
        log.error(ce);
        addError(project, ce.getMessage());
      }
    }
    return conf;
  }

  @NotNull
  private ConfigurationSource getRebelRemoteXmlSource() {
    IFile rebelRemoteXml = ProjectHelper.getRebelRemoteXml(project);
    if (rebelRemoteXml == null) {
      Set<String> paths = ProjectHelper.findClasspathFileFolders(project, "rebel-remote.xml", true);
      addError(project, "Missing rebel-remote.xml, lookup folders: " + paths);
      throw new IllegalStateException("Missing rebel-remote.xml for project " + project.getName());
    }
    return new RebelRemoteXmlSource(getFile(rebelRemoteXml));
  }

  private File getFile(IFile file) {
    return file.getLocation().toFile().getAbsoluteFile();
  }

  @NotNull
  private ConfigurationSource getRebelXmlSource() {
    if (getIdeModule().isIdeRebelXmlGenerationType()) {
      IFile rebelXml = ProjectHelper.getRebelXml(project);
      if (rebelXml == null) {
        Set<String> paths = ProjectHelper.findClasspathFileFolders(project, "rebel.xml", false);
        addError(project, "Missing rebel.xml, lookup folders: " + paths);
        throw new IllegalStateException("Missing rebel.xml for project " + project.getName());
      }
      return new RebelXmlSource(getFile(rebelXml));
    }
    else {
      String rebelXmlContent = ((EclipseIdeProject) getIdeModule()).getSavedRebelXmlContent();
      if (rebelXmlContent == null) {
        throw new IllegalStateException("Saved rebel.xml content is null for project " + project.getName());
      }
      return new RebelXmlSource(rebelXmlContent);
    }
  }

  /**
   * Reports a problem in two places: the console log, with the project name, and an error-severity
   * REMOTING_PROBLEM marker on the resource. If creating the marker fails, that failure is only
   * logged.
   */
  private static void addError(IResource resource, String msg) {
    consoleLog.error("[Project {}] {}", resource.getName(), msg);
    addErrorMarker(resource, msg);
  }

  private static void addErrorMarker(IResource resource, String msg) {
    try {
      IMarker marker = resource.createMarker(REMOTING_PROBLEM);
      marker.setAttribute(IMarker.MESSAGE, msg);
      marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    }
    catch (CoreException e) {
      log.warn(e);
    }
  }

  public IProject getProject() {
    return project;
  }

  /**
   * Replaces the IDE module so that it wraps the new project. It creates the deployment-ID map
   * only when none exists, so a map already held in the session survives when another instance of
   * this class is created for the same project.
   */
  public void setProject(IProject project) {
    this.project = project;
    super.overrideIdeModule(new EclipseIdeProject(project));
    try {
      if (project.getSessionProperty(QN_DEPLOYMENT_IDS) == null)
        project.setSessionProperty(QN_DEPLOYMENT_IDS, new HashMap<String,String>());
    } catch (CoreException e) {
      log.warn(e);
    }
  }

  /**
   * Keyed by the URI's string form, so URIs that differ only in spelling, such as with and without
   * a trailing slash, get separate entries.
   */
  public String getDeploymentId(java.net.URI url) {
    return getDeploymentIds().get(url.toString());
  }

  public void setDeploymentId(String id, java.net.URI url) {
    getDeploymentIds().put(url.toString(), id);
  }

  /**
   * Returns the live map stored in the session property, so setDeploymentId writes straight into
   * project state. On CoreException it returns a throwaway empty map: lookups give null and writes
   * are not kept.
   */
  private Map<String,String> getDeploymentIds() {
    // note this is session property
    try {
      @SuppressWarnings("unchecked")
      Map<String,String> map = (Map<String,String>) project.getSessionProperty(QN_DEPLOYMENT_IDS);
      return map;
    } catch (CoreException e) {
      log.warn(e);
      return new HashMap<String,String>();
    }
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return deleteMissingFile().get(project);
  }

  @Override
  public void setDeleteFilesOnSync(boolean delete) {
    deleteMissingFile().set(project, delete);
  }

  /**
   * Returns the hash cache kept for the given server URL.
   */
  public Map<String, String> getHashCache(URI url) {
    // Creates the outer URL-to-cache map in the session property on first use, and an empty inner
    // map for each new URL. It returns the live inner map, so callers update it in place, and the
    // same URL string gives the same cache for the session. On CoreException it falls back to
    // FileHashCache.getProjectCache.
    try {
      @SuppressWarnings("unchecked")
      Map<String,Map<String,String>> hashCaches = (Map<String,Map<String,String>>) project.getSessionProperty(QN_HASHCACHES);
      if (hashCaches == null) {
        hashCaches = new HashMap<String, Map<String, String>>();
        project.setSessionProperty(QN_HASHCACHES, hashCaches);
      }
      String urlString = url.toString();
      if (!hashCaches.containsKey(urlString)) {
        hashCaches.put(urlString, new HashMap<String,String>());
      }
      return hashCaches.get(urlString);
    } catch (CoreException e) {
      log.warn(e);
      return FileHashCache.getProjectCache(project);
    }
  }

  public FileNavigator getFileProvider(Dir dir) {
    return new EclipseFileNavigator(project, dir);
  }

  @Nullable
  private String getPasswordRemote10() {
    try {
      return project.getPersistentProperty(QN_AUTH_PASSWORD);
    } catch (CoreException e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Only the exact stored string "true" counts as disabled. An absent value, any other value, or a
   * read error all mean remoting is enabled.
   */
  public boolean isRemotingDisabled() {
    try {
      if("true".equals(project.getPersistentProperty(QN_REMOTING_DISABLED))) {
        return true;
      }
    } catch (CoreException e) {
      log.error(e);
    }
    return false;
  }

  /**
   * Stores null for false, which removes the persistent property instead of writing "false".
   */
  public void setRemotingDisabled(boolean value) {
    try {
      project.setPersistentProperty(QN_REMOTING_DISABLED, value ? "true" : null);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /**
   * Returns early when the remoting builder is already in the build spec, so repeated calls add it
   * only once. Otherwise it appends the builder last and writes the description back; for example,
   * a spec of two commands becomes three, with the new builder at index 2.
   */
  public void configure() throws CoreException {
    IProjectDescription desc = project.getDescription();
    ICommand[] commands = desc.getBuildSpec();

    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder")) {
        return;
      }
    }

    ICommand[] newCommands = new ICommand[commands.length + 1];
    System.arraycopy(commands, 0, newCommands, 0, commands.length);
    ICommand command = desc.newCommand();
    command.setBuilderName("org.zeroturnaround.eclipse.remoting.remotingBuilder");
    newCommands[newCommands.length - 1] = command;
    desc.setBuildSpec(newCommands);
    project.setDescription(desc, null);
  }

  /**
   * Removes the first remoting builder command by copying around it. With three commands and the
   * match at index 1, index 0 is copied, then index 2 moves to index 1. When nothing matches, the
   * description is left untouched.
   */
  public void deconfigure() throws CoreException {
    IProjectDescription description = getProject().getDescription();
    ICommand[] commands = description.getBuildSpec();

    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder")) {
        ICommand[] newCommands = new ICommand[commands.length - 1];
        System.arraycopy(commands, 0, newCommands, 0, i);
        System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
        description.setBuildSpec(newCommands);
        project.setDescription(description, null);
        return;
      }
    }
  }

  public RemotingProject setRemotingGeneratorListener(IRebelRemotingProvider.SaveListener remotingGeneratorListener) {
    this.remotingGeneratorListener = remotingGeneratorListener;
    return this;
  }

  /**
   * Builds the extra request headers from the license info the licensing watcher last saw, tagged
   * with the IDE name "Eclipse".
   */
  public Map<String, String> getAdditionalHeaders() {
    Licensing.SDKLicenseInfo info = Watcher.getInstance().getLastLicensingInfo();
    Watcher.getInstance().getLicensing();

    return JRebelLicensing.getAdditionalHeadersForRemotingRequest(info, "Eclipse");
  }

  public synchronized void doMigrations() {
  }
}
