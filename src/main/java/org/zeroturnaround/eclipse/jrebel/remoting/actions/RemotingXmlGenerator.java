/*
 * Picks a folder for rebel-remote.xml in a workspace project and writes that file.
 * findBestSourceFolderForRemotingXml searches for an existing rebel.xml in non-Java projects and
 * delegates to RebelXmlGenerator in Java projects, falling back to the project itself in both
 * cases. The static generate builds a RebelRemoteEditor from the given Source or, when it is null,
 * from the project's remote id. It turns that editor into XML bytes and saves them, reporting
 * failures to the console log instead of throwing.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.MyResourceVisitor;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.RemoteModuleName;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemotingXmlGenerator {

  private static final Log log = Log.getInstance(RemotingXmlGenerator.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingXmlGenerator.class);

  private final IProject project;

  public RemotingXmlGenerator(IProject project) {
    this.project = project;
  }

  public IContainer findBestSourceFolderForRemotingXml() {
    IJavaProject javaProject = getJavaProject();
    if (javaProject == null) {
      // In a non-Java project, the parent of the first rebel.xml the visitor finds becomes the
      // target folder.
      MyResourceVisitor visitor = new MyResourceVisitor("rebel.xml", null, ProjectHelper.DEFAULT_OUT_FOLDERS);
      try {
        project.accept(visitor);
        if (visitor.getFoundFile() != null) {
          return visitor.getFoundFile().getParent();
        }
      } catch (CoreException ce) {
        // A failed search is only logged, and control falls through to the project root.
        log.error("Failed to search existing rebel.xml", ce);
      }
      return project.getProject();
    } else {
      try {
        // forProject may return null, and both that case and any exception lead to the project
        // root below.
        RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
        if (generator != null) {
          return generator.findBestSourceFolderForRebelXml();
        }
      } catch (Exception e) {
        consoleLog.warn("Error finding Best Source Folder For Remoting Xml.", e);
      }
      return javaProject.getProject();
    }
  }

  /**
   * If javaProject is null, then the project is a project without Java Nature and likely a web project.
   */
  private IJavaProject getJavaProject() {
    return EclipseUtil.getJavaProject(project);
  }

  /**
   * An existing file is overwritten with history kept, and a missing one is created. The listener
   * is told the workspace-relative path only after the write succeeds, so a CoreException skips
   * the notification.
   */
  private void saveRebelRemoteXml(byte[] bytes, IFile file, IProgressMonitor monitor,
      IRebelRemotingProvider.SaveListener listener) throws CoreException {
    InputStream input = new ByteArrayInputStream(bytes);
    if (file.exists()) {
      file.setContents(input, true, true, monitor);
    } else {
      file.create(input, true, monitor);
    }
    IPath remoteXmlFullPath = file.getFullPath();
    if (listener != null) {
      listener.onSuccess(remoteXmlFullPath);
    }
  }

  /**
   * All errors from building the editor, generating XML or saving are caught here. The listener
   * then gets no call, and ConsoleLog.open() is invoked.
   */
  public static void generate(IProject project, Source source, IFile remoteXml, IProgressMonitor monitor,
      IRebelRemotingProvider.SaveListener remotingGenerationListener) {
    try {
      RemotingXmlGenerator generator = new RemotingXmlGenerator(project);
      RebelRemoteEditor editor = newRebelRemoteEditor(project, source);
      byte[] bytes = editor.generateXml();
      generator.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);
    } catch (Exception e) {
      consoleLog.error("rebel-remote.xml generation failed.", e);
      ConsoleLog.open();
    }
  }

  /**
   * A non-null Source takes precedence, and otherwise the editor starts from the project's remote
   * id; either constructor may throw IOException.
   */
  private static RebelRemoteEditor newRebelRemoteEditor(IProject project, Source nullableSource) throws IOException {
    if (nullableSource != null) {
      return new RebelRemoteEditor(nullableSource);
    }
    return new RebelRemoteEditor(RemoteModuleName.getRemoteId(project));
  }

}
