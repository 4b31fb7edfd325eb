/*
 * Static helpers shared by the rebel.xml generation classes in this package. They map an
 * EclipseIdeProject to its Eclipse project or to a JRebelProject, and update a module's generation
 * settings.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.nature.JRebelProject;

/**
 * Utility methods shared by rebel.xml generation classes.
 */
abstract class AbstractRebelXmlGeneration {

  /**
   * Builds a new JRebelProject wrapper on each call.
   */
  static JRebelProject getJRebelProject(EclipseIdeProject module) {
    return new JRebelProject(getEclipseProject(module));
  }

  static IProject getEclipseProject(EclipseIdeProject module) {
    return module.getEclipseProject();
  }

  static void changePreferencesToIdeGeneration(EclipseIdeProject module) {
    // The saved rebel.xml is cleared first, then the generation-type flag is set to true.
    module.clearSavedRebelXml();
    module.setRebelXmlGenerationType(true);
  }

  /**
   * Set external generation no autoconvert flag.
   */
  static void setNoAutoConvert(@NotNull List<EclipseIdeProject> modules) {
    // Sets the flag on each module in turn; an empty list changes nothing.
    for (IdeModule module : modules) {
      module.setExternalGenerationNoAutoconvert(true);
    }
  }

}
