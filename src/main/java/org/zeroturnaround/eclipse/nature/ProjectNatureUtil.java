/*
 * Adds or removes one nature ID on an open project. It reads the project description's nature
 * list, rebuilds the array, and saves it back with setDescription. A closed project is skipped
 * with an info log. A CoreException from reading or saving is rethrown as IllegalArgumentException
 * that names the project and the nature, so callers see an unchecked exception.
 */
package org.zeroturnaround.eclipse.nature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectNatureUtil {

    private static final Log log = Log.getInstance(ProjectNatureUtil.class);

    public static void addNatureTo(final IProject project, IProgressMonitor monitor, String natureId) {

        log.info("Adding nature {} to {}", natureId, project.getName());

        if (!project.isOpen()) {
            log.info("Project is closed, skipping adding nature");
            return;
        }

        try {
            IProjectDescription description = project.getDescription();
            String[] natures = description.getNatureIds();

            // If the nature is already listed, the method returns before saving, so repeated calls
            // never append a duplicate.
            for (String nature : natures) {

                log.debug("Project {} has nature {}", project, nature);

                if (nature.equals(natureId)) {
                    return;
                }
            }

            // The new ID goes at the end of the array, and the existing natures keep their order.
            // For example, two natures become three, with the new one at index 2.
            String[] newNatures = new String[natures.length + 1];
            System.arraycopy(natures, 0, newNatures, 0, natures.length);
            newNatures[natures.length] = natureId;

            description.setNatureIds(newNatures);
            // Passing IResource.NONE saves the description with no special update flags.
            project.setDescription(description, IResource.NONE, monitor);

        } catch (CoreException e) {
            String msg = String.format("Unable to add nature to project: '%s', %s", project, natureId);
            throw new IllegalArgumentException(msg, e);
        }
    }

    /**
     * Removes the given nature from the project.
     */
    public static void removeNatureFrom(final IProject project, IProgressMonitor monitor, String natureId) {

        log.info("Removing nature {} from {}", natureId, project.getName());

        if (!project.isOpen()) {
            log.info("Project is closed, skipping removing nature");
            return;
        }

        try {
            // Every occurrence of the ID is removed. The description is saved even when the nature
            // was not present.
            IProjectDescription description = project.getDescription();
            List<String> natures = new ArrayList<String>();
            natures.addAll(Arrays.asList(description.getNatureIds()));

            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would raise.
            for (Iterator<String> iter = natures.iterator(); iter.hasNext();) {
                String nature = iter.next();
                if (nature.equals(natureId)) {
                    iter.remove();
                }
            }

            String[] newNatures = natures.toArray(new String[natures.size()]);

            description.setNatureIds(newNatures);
            project.setDescription(description, IResource.NONE, monitor);
        } catch (CoreException e) {
            String msg = String.format("Unable to remove nature from project: '%s', %s", project, natureId);
            throw new IllegalArgumentException(msg, e);
        }
    }

}
