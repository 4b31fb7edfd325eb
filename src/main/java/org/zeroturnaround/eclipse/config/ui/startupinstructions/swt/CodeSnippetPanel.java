/*
 * Shows a command-line snippet as syntax-highlighted, read-only text with a copy-to-clipboard icon
 * beside it. The constructor stores the trimmed snippet, then builds a two-column grid with a
 * scrolled StyledText and the icon label. It colours the text with a regex of keywords, quoted
 * strings, assignment names and other tokens before sizing the scroller. The same stored text is
 * both displayed and copied, so the clipboard receives the snippet without styling.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions.swt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.util.ClipboardUtil;
import org.zeroturnaround.eclipse.ui.RebelImage;

public final class CodeSnippetPanel extends Composite {
  
  /**
   * Space-separated literals; the static block splits on whitespace, so no entry may contain a
   * space.
   */
  private static final String COMMANDS =
      "ant devmode $JAVA_OPTS -XX: -Xms -Xmx %REBEL_HOME% $JAVA_OPTS %JAVA_OPTS% -javaagent: @echo echo set call export run #!/bin/bash off on if then else java.exe java";
  
  // Groups: 1 = keyword, 2 = quoted string, 3 = name before '=', 4 = any other token
  private static final Pattern COMMANDS_PATTERN;
  static {
    StringBuilder buffer = new StringBuilder();
    for (String word : COMMANDS.split("\\s")) {
      if (buffer.length() > 0) {
        buffer.append('|');
      }
      // Each word is wrapped in \Q...\E so characters such as $, %, ., # and ! match literally.
      buffer.append("\\Q").append(word).append("\\E");
    }
    // Java tries alternatives left to right, so a keyword wins over the other groups at the same
    // position, and earlier keywords win over later ones: in "java.exe", the "java.exe" entry
    // matches before "java" can. In "export JAVA_OPTS=x", "export" is group 1 and "JAVA_OPTS" is
    // group 3, because the keyword list only has "$JAVA_OPTS".
    COMMANDS_PATTERN = Pattern.compile(new StringBuilder()
        .append("(?<=\\b|\\W)?(")
        .append(buffer.toString())
        .append(")|[\\\"](.*?)[\\\"]|\\b([^\\s=\\\"\\']+?)\\s*(?=\\=)|([^\\s=\\\"\\']+)")
        .toString());
  }
  
  
  /**
   * Trimmed snippet plus exactly one trailing newline, shared by the display and doCopy.
   */
  private final String rawText;

  private static final int COLOR_BACKGROUND = 0;
  private static final int COLOR_STRING = 1;
  private static final int COLOR_VAR = 2;
  private static final int COLOR_KEYWORD = 3;
  private static final int COLOR_OTHER = 4;
  
  /**
   * Both themes are indexed by the COLOR_* constants and differ only in the background entry.
   */
  private static final int[] THEME_LIGHT = {0xFFFFFF,0x785589,0x3F7CAC,0x337357,0x333333};
  private static final int[] THEME_DARK = {0xACACAE,0x785589,0x3F7CAC,0x337357,0x333333};
  
  /**
   * Splits a packed 0xRRGGBB value into channels, e.g. 0x3F7CAC gives RGB(63, 124, 172); a new
   * Color is created on every call.
   */
  private Color color(int[] theme, int index) {
    int color = theme[index];
    return new Color(getDisplay(), new RGB(color >>> 16, (color >>> 8) & 0xFF, (color&0xFF)));
  }

  
  public CodeSnippetPanel(Composite parent, int style, boolean darkTheme, String snippetText, int maxHeight) {
    super(parent, style);
    this.rawText = new StringBuilder().append(snippetText.trim()).append('\n').toString();
    GridLayout layout = new GridLayout(2, false);

    this.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false,
            1, 1));
    this.setLayout(layout);

    ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.BORDER);
    scrolledComposite.setExpandVertical(true);
    StyledText styledText = new StyledText(scrolledComposite, SWT.READ_ONLY | SWT.MULTI);
    styledText.setLayout(new FillLayout());
    styledText.setIndent(2);
    scrolledComposite.setContent(styledText);
    styledText.setText(rawText);
    
    // Highlighting runs before pack so the measured bounds include the bold keyword ranges.
    this.highlight(styledText, darkTheme);
    styledText.pack();
    int styledTextHeight = styledText.getBounds().height;

    GridData scrollGridData = new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1);
    // Caps the visible height, e.g. with maxHeight 250 a 400-pixel snippet is shown 250 pixels
    // tall, while a short snippet keeps its natural height.
    scrollGridData.heightHint = Math.min(maxHeight, styledTextHeight);
    scrolledComposite.setLayoutData(scrollGridData);
    
    final Label label = new Label(this, SWT.NONE);
    final Image copyBlack = RebelImage.COPY_BLACK.getImage();
    final Image copyGreen = RebelImage.COPY_GREEN.getImage();
    label.setImage(copyBlack);
    label.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));
    label.setToolTipText("Copy to clipboard");
    label.setCursor(Display.getDefault().getSystemCursor(
        SWT.CURSOR_HAND));

    // Swaps between the black and green icons as the pointer enters and leaves, to mark the label
    // as clickable.
    label.addMouseTrackListener(new MouseTrackAdapter() {
      @Override
      public void mouseEnter(MouseEvent e) {
        label.setImage(copyGreen);
      }

      @Override
      public void mouseExit(MouseEvent e) {
        label.setImage(copyBlack);
      }
    });

    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        CodeSnippetPanel.this.doCopy();
      }
    });
  }
  
  /**
   * Takes the range background from the widget, so it only matches the theme if highlight has
   * already set the background.
   */
  private void setStyle(StyledText styledText, int start, int length, int[] colorTheme, int colorIndex, boolean bold) {
    StyleRange range = new StyleRange(start,
        length,
        this.color(colorTheme, colorIndex),
        styledText.getBackground(), 
        bold ? SWT.BOLD : SWT.NORMAL);
    styledText.setStyleRange(range);
  }
  
  private void highlight(StyledText styledText, boolean darkTheme) {
    int[] theme = darkTheme ? THEME_DARK : THEME_LIGHT;
    // Set before any range is created, because setStyle copies this background into every range.
    styledText.setBackground(this.color(theme, COLOR_BACKGROUND));
    Matcher matcher = COMMANDS_PATTERN.matcher(styledText.getText());
    // Each match has exactly one non-null group, so each token gets one style. Whitespace, '=' and
    // the surrounding double quotes are never inside a group and keep the default style.
    while (matcher.find()) {
      if (matcher.group(1) != null) {
        this.setStyle(styledText,
            matcher.start(1), matcher.end(1) - matcher.start(1),
            theme, COLOR_KEYWORD, true);
      } else if (matcher.group(2) != null) {
        this.setStyle(styledText,
            matcher.start(2), matcher.end(2) - matcher.start(2),
            theme, COLOR_STRING, false);
      } else if (matcher.group(3) != null) {
        this.setStyle(styledText,
            matcher.start(3), matcher.end(3) - matcher.start(3),
            theme, COLOR_VAR, false);
      } else if (matcher.group(4) != null) {
        this.setStyle(styledText,
            matcher.start(4), matcher.end(4) - matcher.start(4),
            theme, COLOR_OTHER, false);
      }
    }
  }
  
  private void doCopy() {
    ClipboardUtil.setTextContents(Display.getDefault(), this.rawText);
  }
}
