/*
 * Shows a pending file change in a read-only Eclipse compare dialog. The ChangedFile overload
 * reads the current source text and takes the changed text. It also derives paths relative to the
 * server root and picks pane titles by the kind of change. It then hands everything to the string
 * overload, which wraps each text in a TextElement and opens the dialog with the changed text on
 * the left and the original on the right.
 */
package org.zeroturnaround.eclipse.util;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public class DiffHelper {

  public static void showDiff(ChangedFile changedFile, File serverRoot) {
    try {
      // A new file has no source to read, so expected stays null and that pane's TextElement
      // yields no stream.
      String expected = (changedFile.isNew()) ? null : FileUtils.readFileToString(changedFile.getSourceFile());
      String actual = changedFile.getTextAsString();
      String leftName = (changedFile.isNew()) ? null : RelativePathUtil.getRelativePath(serverRoot, changedFile.getSourceFile());
      // A removal has no destination, so rightName stays null; the removal titles below never use
      // it.
      String rightName = (changedFile.isRemoval()) ? null : RelativePathUtil.getRelativePath(serverRoot, changedFile.getDestinationFile());
      String leftTitle, rightTitle;
      if (changedFile.isNew()) {
        leftTitle = "No original file";
        rightTitle = "New " + rightName;
      } else if (changedFile.isRemoval()) {
        leftTitle = "Original " + leftName;
        rightTitle = "File will be removed";
      } else if (changedFile.isBackup()) {
        leftTitle = "Original " + leftName;
        rightTitle = "Backup " + rightName;
      } else {
        leftTitle = "Original " + leftName;
        rightTitle = "Patched " + rightName;
      }
      showDiff(leftName, rightName, expected, actual, leftTitle, rightTitle);
    } catch (IOException e) {
      // A failed read only prints the stack trace, and no dialog opens.
      e.printStackTrace();
    }
  }

  public static void showDiff(String leftName, String rightName, String expected, String actual, String leftTitle,
                              String rightTitle) {
    CompareConfiguration compareConfig = new CompareConfiguration();
    // The labels are crossed to match the panes: the left pane holds the changed text, so it gets
    // rightTitle, and the right pane holds the original, so it gets leftTitle.
    compareConfig.setLeftLabel(rightTitle);
    compareConfig.setRightLabel(leftTitle);
    // Both sides are read-only, so nothing typed in the dialog can be saved back.
    compareConfig.setLeftEditable(false);
    compareConfig.setRightEditable(false);
    CompareEditorInput compareEditorInput = new CompareEditorInput(compareConfig) {
      protected Object prepareInput(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
        final TextElement left = new TextElement("Patched", actual);
        final TextElement right = new TextElement("Original", expected);
        return new DiffNode(left, right);
      }
    };
    CompareUI.openCompareDialog(compareEditorInput);
  }

  public static class TextElement implements ITypedElement, IStreamContentAccessor {

    private final String name;
    private final String content;

    public TextElement(String name, String content) {
      this.name = name;
      this.content = content;
    }

    public String getName() {
      return name;
    }

    public Image getImage() {
      return null;
    }

    public String getType() {
      return "txt";
    }

    public InputStream getContents() throws CoreException {
      // Bytes use the platform default charset; null content gives a null stream rather than an
      // empty one.
      return (content == null) ? null : new ByteArrayInputStream(content.getBytes());
    }
  }

}
