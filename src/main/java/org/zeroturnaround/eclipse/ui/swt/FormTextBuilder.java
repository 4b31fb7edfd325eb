/*
 * Builds FormText markup text step by step and then turns it into a FormText widget. Each append
 * method adds a fragment to one shared buffer, which starts inside an open form and paragraph.
 * Images and link callbacks are recorded in maps under generated href keys. build closes the
 * markup, parses it, attaches the images by key, and sends link activations to the matching
 * callback.
 */
package org.zeroturnaround.eclipse.ui.swt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.jetbrains.annotations.Nullable;

public class FormTextBuilder {

  /**
   * Keyed by sanitized link text, so two links whose texts sanitize alike share one key, and the
   * later listener replaces the earlier one.
   */
  private final Map<String, HyperLinkActivatedListener> linkListeners = new HashMap<String, HyperLinkActivatedListener>();
  private final Map<String, Image> hrefImageMap = new HashMap<String, Image>();

  private StringBuilder stringBuilder = new StringBuilder("<form><p>");

  private int imageCounter = 0;

  public FormTextBuilder appendBoldText(final String string) {
    String strippedString = string.trim();
    // The index of the trimmed text is the count of leading whitespace; for "  ab " this gives
    // left 2 and right 5-2-2=1, and both are put back as plain spaces outside the bold tags.
    int leftWhitespaceCount = string.indexOf(strippedString);
    int rightWhitespaceCount = string.length() - strippedString.length() - leftWhitespaceCount;
    if (leftWhitespaceCount > 0) {
      stringBuilder.append(StringUtils.repeat(' ', leftWhitespaceCount));
    }
    stringBuilder.append("<b>").append(strippedString).append("</b>");
    if (rightWhitespaceCount > 0) {
      stringBuilder.append(StringUtils.repeat(' ', rightWhitespaceCount));
    }
    return this;
  }

  public FormTextBuilder newParagraph() {
    stringBuilder.append("</p><p>");
    return this;
  }

  public FormTextBuilder newline() {
    stringBuilder.append("<br></br>");
    return this;
  }

  public FormTextBuilder appendText(final String string) {
    // Added as-is with no escaping, so any tags in the string are parsed as markup when build
    // runs.
    stringBuilder.append(string);
    return this;
  }

  public FormTextBuilder appendImage(final Image image) {
    stringBuilder.append("<img href=\"").append(generateImageHref(image)).append("\"></img>");
    return this;
  }

  private String generateImageHref(final Image image) {
    // The counter gives each image a unique key within this builder: imageHref0, imageHref1, and
    // so on.
    String imageHref = "imageHref" + imageCounter++;
    hrefImageMap.put(imageHref, image);
    return imageHref;
  }

  public FormTextBuilder appendLink(final String linkText, final HyperLinkActivatedListener linkListener) {
    String linkHref = createSanitizedLinkHref(linkText);
    linkListeners.put(linkHref, linkListener);
    stringBuilder.append("<a href=\"").append(linkHref).append("\">").append(linkText).append("</a>");
    return this;
  }

  /**
   * Appends text wrapped in a span that uses a custom font and/or color.
   *
   * @param text the text to be appended
   * @param fontIdentifier a reference to the custom font, or null for none
   * @param colorIdentifier a reference to the custom color, or null for none
   * @return this builder
   */
  public FormTextBuilder appendCustomFontText(final String text, @Nullable final String fontIdentifier, @Nullable final String colorIdentifier) {
    stringBuilder.append("<span");
    if (fontIdentifier != null) {
      stringBuilder.append(" font=\"").append(fontIdentifier).append("\"");
    }
    if (colorIdentifier != null) {
      stringBuilder.append(" color=\"").append(colorIdentifier).append("\"");
    }
    stringBuilder.append(">").append(text).append("</span>");
    return this;
  }

  private String createSanitizedLinkHref(final String linkText) {
    // Drops every run of non-alphanumeric characters, so "Open log!" becomes "Openlog".
    return linkText.replaceAll("[^A-Za-z0-9]+", "");
  }

  public FormText build(final Composite parent, final int swtStyle) {
    FormText formText = new FormText(parent, swtStyle);
    // The closing tags match the opening form and paragraph in the buffer; the flags turn on tag
    // parsing and URL expansion.
    formText.setText(stringBuilder + "</p></form>", true, true);
    for (Map.Entry<String, Image> hrefImageEntry : hrefImageMap.entrySet()) {
      formText.setImage(hrefImageEntry.getKey(), hrefImageEntry.getValue());
    }
    if (!linkListeners.isEmpty()) {
      formText.addHyperlinkListener(new IHyperlinkListener() {
        public void linkActivated(final HyperlinkEvent event) {
          Object eventHref = event.getHref();
          // Only hrefs created by appendLink have callbacks; any other link activation is ignored.
          if (linkListeners.containsKey(eventHref)) {
            linkListeners.get(eventHref).linkActivated(event);
          }
        }

        public void linkEntered(final HyperlinkEvent event) {}

        public void linkExited(final HyperlinkEvent event) {}
      });
    }
    return formText;
  }
}
