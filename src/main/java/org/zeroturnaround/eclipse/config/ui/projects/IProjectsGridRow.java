/*
 * Declares the one operation a grid row offers: hiding or showing it.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

public interface IProjectsGridRow {
	void setHidden(boolean hide);
}
