/*
 * Accumulates a plain string plus one StyleRange per appended piece, then build turns them into a
 * read-only StyledText. Links are underlined ranges that carry a Runnable, and images are
 * one-character ranges that carry an Image. The widget's mouse listener runs the Runnable on a
 * click, and its paint-object listener draws the Image. The builder can be built more than once:
 * build clones every range and creates derived fonts per widget, then disposes them with that
 * widget.
 */
package org.zeroturnaround.eclipse.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StyledTextBuilder {

  /**
   * Maps each choice to the SWT style bits stored in StyleRange.fontStyle; BOLD_ITALIC combines
   * both bits.
   */
  public enum FontStyle {
    NORMAL(SWT.NORMAL),
    BOLD(SWT.BOLD),
    ITALIC(SWT.ITALIC),
    BOLD_ITALIC(SWT.BOLD | SWT.ITALIC);

    private final int fontStyleInt;

    FontStyle(int fontStyleInt) {
      this.fontStyleInt = fontStyleInt;
    }
  }

  private final StringBuilder stringBuilder = new StringBuilder("");
  /**
   * Ranges are appended in text order and never overlap. Each range's start and length index into
   * stringBuilder.
   */
  private final List<StyleRange> styleRanges = new ArrayList<>();

  public StyledTextBuilder appendCustomStyledText(@NotNull String text, @NotNull TextStyle textStyle, @NotNull FontStyle fontStyle) {
    // The caller's font is kept as is; build creates a font in the requested style for each widget.
    StyleRange styleRange = new StyleRange(textStyle);
    // The range begins where the text currently ends. For example, after appending "Hello " (6
    // chars), appending "world" gives start 6 and length 5.
    styleRange.start = stringBuilder.length();
    styleRange.length = text.length();
    styleRange.fontStyle = fontStyle.fontStyleInt;

    stringBuilder.append(text);
    styleRanges.add(styleRange);

    return this;
  }

  public StyledTextBuilder appendText(@NotNull String text) {
    return appendCustomStyledText(text, new TextStyle(), FontStyle.NORMAL);
  }

  public StyledTextBuilder appendBoldText(@NotNull String text) {
    return appendCustomStyledText(text, new TextStyle(), FontStyle.BOLD);
  }

  public StyledTextBuilder appendLink(@NotNull String linkText, @NotNull Runnable linkListener) {
    TextStyle linkStyle = new TextStyle();
    linkStyle.underline = true; //add underline
    // The UNDERLINE_LINK style together with underline=true is exactly what mouseUp checks before
    // running the Runnable stored in data.
    linkStyle.underlineStyle = SWT.UNDERLINE_LINK; //from SWT.UNDERLINE_SQUIGGLE,  SWT.UNDERLINE_ERROR,
                                                   //SWT.UNDERLINE_DOUBLE, SWT.UNDERLINE_LINK, SWT.NORMAL, and SWT.BOLD
    linkStyle.data = linkListener;                 //link's listener

    return appendCustomStyledText(linkText, linkStyle, FontStyle.NORMAL);
  }

  public StyledTextBuilder appendImage(@NotNull Image image) {
    TextStyle imageStyle = new TextStyle();
    // Ascent equals the image height and descent is 0, so the reserved glyph box is as tall as the
    // image, sits on the baseline, and is as wide as the image.
    imageStyle.metrics = new GlyphMetrics(image.getBounds().height, 0, image.getBounds().width);
    imageStyle.data = image;

    // A single placeholder character holds the image range; the metrics reserve its space and
    // drawImagesListener paints the image into it.
    return appendCustomStyledText("i", imageStyle, FontStyle.NORMAL);
  }

  public StyledTextBuilder newLine() {
    return appendText("\n");
  }

  public StyledTextBuilder newParagraph() {
    return appendText("\n\n");
  }

  /**
   * Each call creates a new widget from the same accumulated text and ranges; the builder's own
   * ranges stay unmodified because they are cloned.
   */
  public StyledText build(@NotNull Composite parent, int swtStyle) {
    StyledText styledText = new StyledText(parent, swtStyle);
    styledText.setText(stringBuilder.toString());
    StyleRange[] ranges = new StyleRange[styleRanges.size()];
    List<Font> createdFonts = new ArrayList<>();
    for (int i = 0; i < ranges.length; i++) {
      StyleRange range = (StyleRange) styleRanges.get(i).clone();
      // A derived font is made only when the caller supplied a font and asked for a non-normal
      // style. Otherwise the range keeps fontStyle and StyledText applies it to its own font.
      if (range.font != null && range.fontStyle != SWT.NORMAL) {
        range.font = FontDescriptor.createFrom(range.font)
            .setStyle(range.fontStyle)
            .createFont(range.font.getDevice());
        createdFonts.add(range.font);
      }
      ranges[i] = range;
    }
    styledText.setStyleRanges(ranges);
    // Fonts derived in this call are owned by this widget and are freed when it is disposed.
    styledText.addDisposeListener(e -> createdFonts.forEach(Font::dispose));
    styledText.setEditable(false);
    styledText.addPaintObjectListener(drawImagesListener());
    styledText.setCaret(null); //remove selection cursor
    addLinkListener(styledText);

    return styledText;
  }

  private PaintObjectListener drawImagesListener() {
    return event -> {
      StyleRange style = event.style;
      // Only image ranges carry an Image in data; link ranges carry a Runnable and are skipped
      // here.
      if (style.data instanceof Image) {
        int x = event.x;
        // Aligns the image's bottom with the line baseline. For example, with a line ascent of 12
        // and an image height of 16, y = event.y + 12 - 16 = event.y - 4.
        int y = event.y + event.ascent - style.metrics.ascent;
        event.gc.drawImage((Image) style.data, x, y);
      }
    };
  }

  private void addLinkListener(@NotNull StyledText styledText) {
    styledText.addMouseListener(new MouseAdapter() {

      // The range under the pointer at press time, shared between mouseDown and mouseUp of this
      // one widget.
      private StyleRange mouseDownStyleRange = null;

      @Override
      public void mouseDown(MouseEvent event) {
        mouseDownStyleRange = findStyleRangeFromMouseEvent(event, styledText);
      }

      @Override
      public void mouseUp(MouseEvent event) {
        StyleRange mouseUpStyleRange = findStyleRangeFromMouseEvent(event, styledText);

        // A link fires only when press and release land on equal ranges, so dragging off a link,
        // or releasing over no character, does nothing.
        if (mouseDownStyleRange != null && mouseDownStyleRange.equals(mouseUpStyleRange)) {
          if (mouseDownStyleRange.underline && mouseDownStyleRange.underlineStyle == SWT.UNDERLINE_LINK) {
            Object listener = mouseDownStyleRange.data;
            if (listener instanceof Runnable) {
              ((Runnable) listener).run();
            }
          }
        }

        // Cleared after every release so the next click starts fresh.
        mouseDownStyleRange = null;
      }
    });
  }

  @Nullable
  private StyleRange findStyleRangeFromMouseEvent(@NotNull MouseEvent event, @NotNull StyledText styledText) {
    try {
      int offset = styledText.getOffsetAtLocation(new Point(event.x, event.y));
      return styledText.getStyleRangeAtOffset(offset);
    } catch (IllegalArgumentException e) {
      //no character under event.x, event.y
      return null;
    }
  }
}
