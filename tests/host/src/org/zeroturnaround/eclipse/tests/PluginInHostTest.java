/*
 * Checks inside a running Eclipse host that the plug-in bundle is resolved and contributes its
 * extension point, and that its remoting builder is declared in the builders extension and
 * finishes a full build on a fresh project without logging anything of warning severity or above.
 * The second test collects log entries through a temporary platform log listener. The listener is
 * removed and the project deleted in a finally block, so a failed build leaves neither behind.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.RemotingBuilder;

/** The bundle as the running workbench host sees it. */
class PluginInHostTest {

  @Test
  void bundleIsResolvedInTheHost() {
    Bundle bundle = Platform.getBundle("org.zeroturnaround.eclipse");
    assertNotNull(bundle);
    // INSTALLED means the framework has not resolved the bundle, so any later state (RESOLVED,
    // STARTING, ACTIVE) passes.
    assertNotEquals(Bundle.INSTALLED, bundle.getState());
    assertNotNull(Platform.getExtensionRegistry().getExtensionPoint("org.zeroturnaround.eclipse.config.serversTab"));
  }

  @Test
  void remotingBuilderIsRegisteredAndRunsOnAWorkspaceProject() throws Exception {
    // Instantiates the builder the way the platform does, through the first configuration
    // element's run child and its class attribute, so a wrong class in the declaration fails here.
    Object builder = Platform.getExtensionRegistry()
        .getExtension(ResourcesPlugin.PI_RESOURCES, ResourcesPlugin.PT_BUILDERS, RemotingBuilder.BUILDER_ID)
        .getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
    assertInstanceOf(RemotingBuilder.class, builder);

    // nanoTime in the name keeps repeated runs from colliding with a project left in the same
    // workspace.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("remoting-" + System.nanoTime());
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    ICommand command = description.newCommand();
    command.setBuilderName(RemotingBuilder.BUILDER_ID);
    description.setBuildSpec(new ICommand[] { command });
    project.setDescription(description, null);
    List<String> problems = new ArrayList<>();
    ILogListener listener = (status, plugin) -> {
      // IStatus severities are OK 0, INFO 1, WARNING 2, ERROR 4 and CANCEL 8, so WARNING, ERROR
      // and CANCEL entries are recorded and OK and INFO are not.
      if (status.getSeverity() >= IStatus.WARNING) problems.add(status.getMessage());
    };
    Platform.addLogListener(listener);
    try {
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    } finally {
      Platform.removeLogListener(listener);
      project.delete(true, null);
    }
    // Comparing with an empty list makes a failure print every logged message.
    assertEquals(List.of(), problems);
  }
}
