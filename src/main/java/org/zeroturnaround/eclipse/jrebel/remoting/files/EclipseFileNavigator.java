/*
 * Lists the files under a configured Dir as RebelFile entries, each paired with its remote path. A
 * Dir outside the project is delegated to a plain file-system navigator. A Dir inside the project
 * is read through the workspace by visiting the matching project folder with the inner visitor,
 * which keeps only files whose remote path matches the Dir's pattern. A missing folder or a failed
 * visit surfaces as a RuntimeException.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseFileNavigator implements FileNavigator {

    private static final Log log = Log.getInstance(EclipseFileNavigator.class);

    private final IProject project;

    private final Dir parentDir;

    public EclipseFileNavigator(IProject project, Dir dir) {
        this.project = project;
        this.parentDir = dir;

        log.debug("Created EclipseFileSystemProvider for '" + parentDir.getAbsolutePath() + "'");
    }

    @Override
    public List<RebelFile> getFiles() {
        if (!parentDir.isInsideProject()) {
            log.debug("Dir {} is outside project, use FileSystemProvider");
            FileSystemBasedNavigator fnav = new FileSystemBasedNavigator(parentDir);
            return fnav.getFiles();
        }
        // The project-relative path is parsed from its portable, slash-separated form to locate
        // the folder in the workspace.
        IFolder folder = project.getFolder(Path.fromPortableString(parentDir.getProjectRelativePath()));

        log.info("Visiting folder " + folder.getFullPath());

        // Fails before visiting, with the folder's workspace path in the message.
        if (!folder.exists()) {
            throw new RuntimeException("Folder '" + folder.getFullPath().toString() + "' does not exist.");
        }

        FileVisitor visitor = new FileVisitor(folder);

        try {
            folder.accept(visitor);
        } catch (CoreException e) {
            log.error(e);
            // Wrapped because getFiles declares no checked exceptions.
            throw new RuntimeException("Getting files for project '" + project.getName() + "' failed", e);
        }

        return visitor.files;
    }

    private class FileVisitor implements IResourceVisitor {

        private final List<RebelFile> files = new ArrayList<RebelFile>();

        IFolder folder;

        FileVisitor(IFolder folder) {
            this.folder = folder;
        }

        @Override
        public boolean visit(IResource resource) throws CoreException {

            if (IResource.FILE == resource.getType()) {
                IFile file = (IFile) resource;

                // Example: folder /p/web and file /p/web/css/a.css give the relative path
                // css/a.css, which calculateRemotePath then maps to the remote side.
                String remotePath = parentDir.calculateRemotePath(file.getFullPath().makeRelativeTo(folder.getFullPath()).toPortableString());

                if (parentDir.matchesPattern(remotePath)) {
                    this.files.add(new RebelFile(new EclipseSource(file), remotePath, parentDir));
                }
            }

            // Returning true lets the visit descend into subfolders, so nested files are collected
            // too.
            return true;
        }

    }

}
