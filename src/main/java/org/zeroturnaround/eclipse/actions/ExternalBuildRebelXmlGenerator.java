/*
 * Asks each IRebelXmlGenerator hook, fetched anew from Hooks.getHookList on every call, whether it
 * can handle a project, runs generation until one hook succeeds, and gathers the build tools that
 * hooks report as unsupported. The three static methods share no state, so callers never choose a
 * concrete generator themselves.
 */
package org.zeroturnaround.eclipse.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator.ExternalGenerationResult;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator.GenerationResult;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * The method wrapper for all external generators, caller should not decide, what generator concrete use
 * just call the method and use the result
 *
 */
public class ExternalBuildRebelXmlGenerator {

  public static boolean canGenerateWithExternalBuildTool(IProject project) {
    for (IRebelXmlGenerator generator : Hooks.getHookList(IRebelXmlGenerator.class, IRebelXmlGenerator.EXTENSION_ID)) {
      if (generator.canGenerate(project)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static GenerationResult tryToGenerateRebelXmlWithExternalBuildTool(IProject project, File destinationFolder) {
    // Holds the latest result that is neither OK nor MISCONFIGURED, so a concrete failure outranks
    // a misconfiguration; for example, results FAILED then MISCONFIGURED return FAILED, while
    // FAILED then MISSING_PLUGIN return MISSING_PLUGIN.
    GenerationResult failCandidate = null;
    for (IRebelXmlGenerator generator : Hooks.getHookList(IRebelXmlGenerator.class, IRebelXmlGenerator.EXTENSION_ID)) {
      GenerationResult generationResult = generator.generate(project, destinationFolder);
      if (generationResult.getResult() == ExternalGenerationResult.OK) {
        return generationResult;
      } else if (generationResult.getResult() != ExternalGenerationResult.MISCONFIGURED) {
        failCandidate = generationResult;
      }
    }
    if (failCandidate != null) {
      return failCandidate;
    }
    // Reached when no hooks are registered or every hook reported MISCONFIGURED; the build tool is
    // null because none was recognized.
    return new GenerationResult(null, ExternalGenerationResult.UNSUPPORTED);
  }

  public static  List<BuildTool> unsupportedBuildToolList() {
    // The LinkedHashSet drops a build tool reported by several generators and keeps the order in
    // which hooks first reported it.
    Set<BuildTool> resultSet = new LinkedHashSet<BuildTool>();
    for (IRebelXmlGenerator generator : Hooks.getHookList(IRebelXmlGenerator.class, IRebelXmlGenerator.EXTENSION_ID)) {
      IRebelXmlGenerator.BuildToolSupportStatus status = generator.supportStatus();
      if (!status.isSupported()) {
        resultSet.add(status.getBuildTool());
      }
    }
    return new ArrayList<BuildTool>(resultSet);
  }
}
