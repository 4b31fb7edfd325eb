/*
 * Maps each JRebel project id declared in a project's rebel.xml to the absolute file-system root
 * of the Eclipse project that holds that file. getProjects walks every JRebel project known to
 * ProjectModel and merges the per-project maps, so when two projects declare the same id, the one
 * visited later wins. getForSingleProject returns an empty map when the project has no rebel.xml.
 * A read or parse failure is logged and contributes no ids, rather than stopping the collection.
 */
package org.zeroturnaround.eclipse.jrebel;

import com.talnolio.jrebel.configuration.ProjectIdsExtractor;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectsPathProvider implements LaunchingArgs.DefaultProjectPathsProvider {

  private static final Log log = Log.getInstance(ProjectsPathProvider.class);

  @Override
  @NotNull
  public Map<String, File> getProjects() {
    log.trace("getProjects");
    long start = System.currentTimeMillis();
    Map<String, File> result = new HashMap<>();
    for (JRebelProject project : ProjectModel.getJRebelProjects()) {
      result.putAll(getForSingleProject(project.getProject()));
    }

    // Elapsed time is truncated to whole seconds, so a run shorter than one second logs 0.
    log.info("Collecting project paths took {} seconds, {} projects ids collected", TimeUnit.MILLISECONDS.toSeconds (System.currentTimeMillis() - start), result.size());
    return result;
  }

  @NotNull
  public Map<String, File> getForSingleProject(IProject project) {

    Map<String, File> result = new HashMap<>();
    IFile rebelXml = ProjectHelper.getRebelXml(project.getProject());
    if (rebelXml != null) {
      // Every id found in this rebel.xml maps to the same project root.
      File moduleRoot = findModuleRoot(project.getProject());
      IPath rebelXmlFullPath = rebelXml.getFullPath();
      for (String projectId : getProjectIdsFromRebelXml(rebelXml)) {
        log.debug("Found '{}' projectId in {}, map to project root {}", projectId, rebelXmlFullPath, moduleRoot);
        result.put(projectId, moduleRoot);
      }

    }
    return result;
  }

  private File findModuleRoot(IProject project) {
    return project.getLocation().toFile().getAbsoluteFile();
  }

  private Collection<String> getProjectIdsFromRebelXml(IFile rebelXml) {
    try {
      String contents = FileUtils.readFileToString(rebelXml.getLocation().toFile());
      return new ProjectIdsExtractor(contents).getProjectIds();
    } catch (Exception e) {
      log.warn(e);
      return Collections.emptyList();
    }
  }
}
