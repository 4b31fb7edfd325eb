package org.zeroturnaround.eclipse.actions.extension;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public interface IRebelXmlGenerator {

  /**
   * Extension point id from which ExternalBuildRebelXmlGenerator loads every generator through
   * Hooks.
   */
  public static final String EXTENSION_ID = "org.zeroturnaround.rebel.xml.generation.v3";

  public enum ExternalGenerationResult {
    OK,
    UNSUPPORTED,
    MISSING_CONF_FILE,
    MISSING_PLUGIN,
    /**
     * Skipped when a failure result is chosen, so callers of
     * tryToGenerateRebelXmlWithExternalBuildTool never receive it.
     */
    MISCONFIGURED,
    FAILED
  }

  /**
   * The build tool is null when none was recognized, as in the UNSUPPORTED fallback.
   */
  public static class GenerationResult {
    private final BuildTool buildTool;
    private final ExternalGenerationResult result;

    public GenerationResult(@Nullable BuildTool buildTool, ExternalGenerationResult result) {
      this.buildTool = buildTool;
      this.result = result;
    }

    /**
     * @return @Nullable build tool, the recognized build tool or null if it was not recognized (eg unsupported)
     */
    @Nullable
    public BuildTool getBuildTool() {
      return buildTool;
    }

    public ExternalGenerationResult getResult() {
      return result;
    }
  }

  /**
   * A generator whose status is not supported adds its build tool to unsupportedBuildToolList.
   */
  public static class BuildToolSupportStatus {
    private final BuildTool buildTool;
    private final boolean supported;

    /**
     * Creates a new build tool supported status.
     *
     * @param buildTool The build tool this status is about
     * @param supported Whether the build tool is supported
     */
    public BuildToolSupportStatus(BuildTool buildTool, boolean supported) {
      this.buildTool = buildTool;
      this.supported = supported;
    }

    public boolean isSupported() {
      return supported;
    }

    public BuildTool getBuildTool() {
      return buildTool;
    }
  }

  boolean canGenerate(IProject project);

  GenerationResult generate(IProject project, File destinationFolder);

  BuildToolSupportStatus supportStatus();


}
