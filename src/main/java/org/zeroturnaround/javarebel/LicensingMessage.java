package org.zeroturnaround.javarebel;

/**
 * A licensing message for the user. The plug-in's messages are one text each: it is the
 * description, with no separate call to action and no link.
 */
public class LicensingMessage {

  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public String getDescription() {
    return text;
  }

  public String getCallToAction() {
    return "";
  }

  public WebLink getWebLink() {
    return null;
  }

  @Override
  public String toString() {
    return text;
  }
}
