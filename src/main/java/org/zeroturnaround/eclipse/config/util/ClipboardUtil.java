/*
 * Copies a string to the system clipboard as plain text, using a short-lived SWT Clipboard that is
 * disposed even when setting the contents throws.
 */
package org.zeroturnaround.eclipse.config.util;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardUtil {

  public static void setTextContents(Display display, String text) {
    Clipboard clipboard = new Clipboard(display);
    try {
      // Data and transfer arrays pair by index, so the one string is offered only in the text
      // format.
      clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    } finally {
      clipboard.dispose();
    }
  }
}
