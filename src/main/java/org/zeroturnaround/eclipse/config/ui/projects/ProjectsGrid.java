/*
 * Builds a tree of workspace projects and renders it as rows under a four-column header.
 * readJavaProjects takes the projects not shown as nested as roots. It then attaches each project
 * located exactly one folder below a node as that node's child, and drops leaves that are closed
 * or not Java. Finally each Java project that still has children gets a bracketed copy of itself
 * as first child. addRows walks the finished tree, making a plain row for each leaf and a group
 * row for each node with children.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.navigator.resources.nested.NestedProjectManager;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.config.ui.widgets.JRebelConfigurationGrid;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedIcon;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextLabel;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.ui.RebelImage;

class ProjectsGrid extends JRebelConfigurationGrid {

	public static final String ENABLE_JREBEL_TOOLTIP = "Enable or disable JRebel. Generates or removes rebel.xml.";
	public static final String ENABLE_REMOTE_TOOLTIP = "Enable or disable JRebel remote server support. Generates or removes rebel-remote.xml.";

	/**
	 * Tree node for one project; aggregatorWithJavaAspect marks the duplicate entry that lets a
	 * Java project with children appear as a row of its own, labelled with its name in
	 * parentheses.
	 */
	private static class ProjectNode {
		private final IProject project;
		private final List<ProjectNode> children;
		private final boolean aggregatorWithJavaAspect;

		ProjectNode(IProject project, boolean aggregatorWithJavaAspect) {
			this.children = new ArrayList<ProjectNode>();
			this.project = project;
			this.aggregatorWithJavaAspect = aggregatorWithJavaAspect;
		}

		ProjectNode(IProject project) {
			this(project, false);
		}

		boolean addChild(ProjectNode e) {
			return children.add(e);
		}

		IProject getProject() {
			return project;
		}

		List<ProjectNode> getChildren() {
			return children;
		}

		String getLabel() {
			return aggregatorWithJavaAspect ? "(" + project.getName() + ")" : project.getName();
		}
	}


	private final List<ProjectNode> rootNodes;

	ProjectsGrid(Composite parent) {
		super(parent, 4);
		this.rootNodes = readJavaProjects();

		// When no nodes survive pruning, a white placeholder label replaces the header and rows.
		if (rootNodes.isEmpty()) {
			container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			new Label(container, SWT.NONE).setText("No Java projects found.");
		}
		else {
			addHeader(container);
			addRows(container);
			SwtTools.addSpacing(container.getParent());
		}
	}

	/**
	 * A direct child is a project whose location starts with this node's location and has exactly
	 * one more segment; for example, /ws/app is the parent of /ws/app/core but not of
	 * /ws/app/mods/core. Each child's subtree is then built recursively, and the children are
	 * sorted by name, ignoring case.
	 */
	private static void buildProjectStructure(final ProjectNode parentNode, IProject[] projects) {
		IProject thisProject = parentNode.getProject();

		for (IProject project : projects) {
			if (
				thisProject.getLocation().isPrefixOf(project.getLocation()) &&
				project.getLocation().segmentCount() - thisProject.getLocation().segmentCount() == 1
			) {
				parentNode.addChild(new ProjectNode(project));
			}
		}

		for (ProjectNode childNode : parentNode.getChildren()) {
			buildProjectStructure(childNode, projects);
		}

		Collections.sort(
			parentNode.getChildren(),
			(ProjectNode n1, ProjectNode n2) -> n1.getProject().getName().compareToIgnoreCase(n2.getProject().getName())
		);
	}

	/**
	 * Works post-order: children are pruned first, so a parent whose subtree empties can be
	 * removed in turn. A node stays if it has children or is an open Java project, and removal
	 * goes through the iterator so the list can change during the loop.
	 */
	private static void pruneProjectStructure(List<ProjectNode> projectNodes) {
		Iterator<ProjectNode> it = projectNodes.iterator();

		while (it.hasNext()) {
			ProjectNode projectNode = it.next();

			pruneProjectStructure(projectNode.getChildren());

			if (
				projectNode.getChildren().isEmpty() &&
				(
					!projectNode.getProject().isOpen() ||
					!ProjectHelper.isJavaProject(projectNode.getProject())
				)
			) {
				it.remove();
			}
		}
	}

	/**
	 * Recursion runs before the insertion, so the copy added at index 0 is a childless leaf that
	 * is never itself visited.
	 */
	private static void addExtraJavaFacetChildProjects(List<ProjectNode> projectNodes) {
		for (ProjectNode projectNode : projectNodes) {
			addExtraJavaFacetChildProjects(projectNode.getChildren());

			if (!projectNode.getChildren().isEmpty() && ProjectHelper.isJavaProject(projectNode.getProject())) {
				projectNode.getChildren().add(0, new ProjectNode(projectNode.getProject(), true));
			}
		}
	}

	private List<ProjectNode> readJavaProjects() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		List<ProjectNode> rootNodes = new ArrayList<ProjectNode>();

		for (IProject project : projects) {
			// A project shown as nested never becomes a root; it can enter the tree only as a
			// child through buildProjectStructure.
			if (!NestedProjectManager.getInstance().isShownAsNested(project)) {
				rootNodes.add(new ProjectNode(project));
			}
		}

		Collections.sort(
			rootNodes,
			(ProjectNode n1, ProjectNode n2) -> n1.getProject().getName().compareToIgnoreCase(n2.getProject().getName())
		);

		for (ProjectNode rootNode : rootNodes) {
			buildProjectStructure(rootNode, projects);
		}

	    // Pruning must come before the self-copies are added, so the added leaves are never judged
	    // by the prune rule.
	    pruneProjectStructure(rootNodes);
	    addExtraJavaFacetChildProjects(rootNodes);

		return rootNodes;
	}

	/**
	 * Fills the grid's four columns: a title, a spacer, then icons heading the JRebel and
	 * remote-server columns, each with its tooltip.
	 */
	private void addHeader(Composite parent) {
		new SpacedTextLabel(parent, 22).setText("Projects");
		addSpacerHeaderCell(parent);
		new SpacedIcon(
			parent,
			RebelImage.JREBEL.getImage(),
			22,
			ENABLE_JREBEL_TOOLTIP
		);
		new SpacedIcon(
			parent,
			RebelImage.JREBEL_CLOUD.getImage(),
			22,
			ENABLE_REMOTE_TOOLTIP
		);
	}

	private void addRows(Composite parent) {
		ProjectsGridGroupRow groupRow = null;

		// More than five roots get one extra top-level group row without a project that wraps all
		// of them; for example, six roots get a wrapper and five get none.
		if (rootNodes.size() > 5) {
			groupRow = new ProjectsGridGroupRow(parent, null, 0);
		}

		addRows(parent, rootNodes, 0, groupRow);

		parent.layout(true, true);
	}

	/**
	 * Level grows by one for each step down the tree, and each new row is registered with its
	 * enclosing group row, if there is one.
	 */
	private void addRows(Composite parent, List<ProjectNode> nodes, int level, ProjectsGridGroupRow parentRow) {
		for (ProjectNode node : nodes) {
			if (node.getChildren().isEmpty()) {
				ProjectsGridRow row = new ProjectsGridRow(parent, node.getProject(), level, node.getLabel());

				if (parentRow != null) {
					parentRow.addChildRow(row);
				}
			}
			else {
				ProjectsGridGroupRow projectGroupRow = new ProjectsGridGroupRow(parent, node.getProject(), level);

				if (parentRow != null) {
					parentRow.addChildRow(projectGroupRow);
				}

				addRows(parent, node.getChildren(), level + 1, projectGroupRow);
			}
		}

		// After all children are added the group row is finalized. Groups tied to a project start
		// with their children hidden, while the project-less wrapper keeps its children visible.
		if (parentRow != null) {
			parentRow.afterChildRowsAdded();

			if (parentRow.getContainerProject() != null) {
				parentRow.setChildrenHidden(true);
			}
		}
	}
}
