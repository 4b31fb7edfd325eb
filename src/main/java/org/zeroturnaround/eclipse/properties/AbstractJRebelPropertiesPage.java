/*
 * Base for property pages that adapt the page's element to an Eclipse project and load that
 * project's JRebel model.
 */
package org.zeroturnaround.eclipse.properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.PropertyPage;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public abstract class AbstractJRebelPropertiesPage extends PropertyPage {

	protected JRebelProject getJRebelProject() {
		try {
			return ProjectHelper.getJRebelProject(getProject());
		} catch (CoreException e) {
			// Wraps the checked CoreException in an unchecked exception that names the project, so
			// subclasses need no throws clause.
			throw new IllegalStateException("Loading jrebel project failed: " + getProject().getName(), e);
		}
	}

	protected IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}
}
