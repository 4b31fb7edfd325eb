/*
 * Extension contract, registered under EXTENSION_ID, for resolving a project's rebel.xml location
 * and refreshing a cached location, optionally forced.
 */
package org.zeroturnaround.eclipse.actions.extension;

import org.eclipse.core.runtime.IPath;
import org.zeroturnaround.eclipse.EclipseIdeProject;

public interface IRebelXmlLocator {

  public static final String EXTENSION_ID = "org.zeroturnaround.rebel.xml.location.v3";

  IPath getRebelXmlLocation(EclipseIdeProject ideProject);

  void updateRebelXmlCache(EclipseIdeProject ideProject, boolean force);

}
