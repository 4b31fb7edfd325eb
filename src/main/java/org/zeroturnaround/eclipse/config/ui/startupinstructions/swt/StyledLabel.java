/*
 * Shows lightly marked-up text as a read-only, word-wrapping StyledText. The constructor parses
 * the markup once, builds the plain text and bold StyleRanges together, and then sets both.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class StyledLabel extends StyledText {
  
  /**
   * Falls back to "\r\n" when the line.separator property is absent.
   */
  private static final String lineSeparator = System.getProperty("line.separator", "\r\n");
  
  public StyledLabel(Composite parent, int style, String startupStyledText) {
    super(parent, style | SWT.NO_FOCUS | SWT.READ_ONLY | SWT.WRAP);
    this.setWordWrap(true);
    this.preprocessAndSetText(startupStyledText);
  }
  
  /**
   * Declared final so the call from the constructor cannot be overridden by a subclass.
   */
  @Override
  public final void setWordWrap(boolean wrap) {
    super.setWordWrap(wrap);
  }
  
  /**
   * Outside backticks, '*' opens or closes a bold range and '\n' becomes the platform separator.
   * Inside backticks, every character, including '*' and '\n', is copied unchanged, and the
   * backticks themselves are dropped. Offsets count characters in the output buffer, so "a *bold*
   * b" becomes "a bold b" with a bold range at start 2 and length 4.
   */
  private void preprocessAndSetText(String startupStyledText) {
    List<StyleRange> styleRanges = new ArrayList<StyleRange>();
    StringBuilder buffer = new StringBuilder();
    int boldCounter = 0;
    boolean specChars = false;
    StyleRange someRange = null;
    for (char c : startupStyledText.toCharArray()) {
      if (specChars) {
        switch (c) {
          case '`':
            specChars = false;
            break;
          default:
            buffer.append(c);
            break;
        }
      } else {
        switch (c) {
          case '`':
            specChars = true;
            break;
          case '*':
            // Alternates open and close, so boldCounter stays 0 or 1. A range that is still open
            // at the end is never added, and its text stays plain.
            if (boldCounter > 0 && someRange != null) {
              someRange.length = buffer.length() - someRange.start;
              styleRanges.add(someRange);
              someRange = null;
              boldCounter--;
            } else {
              someRange = new StyleRange();
              someRange.fontStyle = SWT.BOLD;
              someRange.start = buffer.length();
              boldCounter++;
            }
            break;
          case '\n':
            buffer.append(lineSeparator);
            break;
          default:
            buffer.append(c);
            break;
        }
      }
    }
    this.setText(buffer.toString());
    this.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
  }
}
