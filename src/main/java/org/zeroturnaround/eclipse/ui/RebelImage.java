/*
 * Lists the plugin's icons, each mapped to a path under /icons/ in the org.zeroturnaround.eclipse
 * bundle. getImage loads the image through ResourceManager. When the Eclipse theme is dark, it
 * first tries a variant with "_dark" inserted before the extension, and falls back to the regular
 * image if that variant yields null. getDescriptor gives a JFace descriptor for the regular path
 * only, with no dark-theme handling.
 */
package org.zeroturnaround.eclipse.ui;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public enum RebelImage {

  BACKWARDS_NAV("backward_nav.gif"),
  CHANGELOG("about/changelog.png"),
  CLOSE("close_16x16.png"),
  CLOSE_PERSPECTIVE("wb_nav.png"),
  COPY_BLACK("copy_black.png"),
  COPY_GREEN("copy_green.png"),
  DANGER("danger16x16.png"),
  DEBUG_OUTPUT("debug.gif"),
  EDIT_PENCIL("edit_16x16.png"),
  EDIT_PENCIL_DISABLED("edit_disabled_16x16.png"),
  EMAIL("about/email.png"),
  EULA("about/eula.png"),
  EXPLORE_FOLDER("explore_folder.gif"),
  FACEBOOK("facebook.png"),
  FIELD_ERROR("field-error18.png"),
  FIELD_OK("field-checked18.png"),
  FIRST_AID("help/first_aid.png"),
  GUIDE_HEADER("guide/header.png"),
  JREBEL("jrebel_16x16.png"),
  JREBEL_CLOUD("zt-cloud-icon.png"),
  JREBEL_WHITE("jrebel_while_30x30.png"),
  MANUAL("about/manual.png"),
  MESSAGE_ERROR("message-error18.png"),
  MESSAGE_INFO("jrebel_info_18x18.png"),
  MESSAGE_INFO_24X24("jrebel-info-24x24.png"),
  MESSAGE_SUCCESS("ok16x16.png"),
  PAGE("page_obj.gif"),
  PLUGIN_REMOVE("plugin_remove.gif"),
  SHOW_ON_ERROR("writeerr_co.gif"),
  SHOW_ON_OUTPUT("writeout_co.gif"),
  STEP_COLLAPSED("guide/step_collapsed.png"),
  STEP_COMPLETED("guide/step_completed.png"),
  STEP_ERROR("guide/step_error.png"),
  STEP_EXPANDED("guide/step_expanded.png"),
  STEP_LOCKED("guide/step_locked.png"),
  ILLUSTRATION_DUKE_THUMBUP("guide/illustration-duke-thumbup.png"),
  SYNC("Sync.png"),
  TWEET("tweet.png"),
  WARNING("showwarn_tsk.gif"),
  ;

  private final String path;
  private static final String DARK_SUFFIX = "_dark";

  RebelImage(String imageName) {
    // The prefix turns "about/changelog.png" into "/icons/about/changelog.png".
    this.path = "/icons/" + imageName;
  }

  public Image getImage() {
    // SWTUtil judges the theme dark from the luminance of a theme colour, and any failure there
    // counts as light.
    if (SWTUtil.isGlobalDarkTheme()) {
      Image darkImage = getDarkImage();
      if (darkImage != null) return darkImage;
    }
    return ResourceManager.getPluginImage("org.zeroturnaround.eclipse", path);
  }

  private Image getDarkImage() {
    // The last dot in the whole path is used, so "/icons/guide/step_error.png" becomes
    // "/icons/guide/step_error_dark.png"; a path with no dot gets no dark variant.
    int splitIndex = path.lastIndexOf('.');
    if (splitIndex == -1) return null;
    String pathWithoutExtension = path.substring(0, splitIndex);
    String extension = path.substring(splitIndex);
    String darkImageFilePath = pathWithoutExtension + DARK_SUFFIX + extension;
    return ResourceManager.getPluginImage("org.zeroturnaround.eclipse", darkImageFilePath);
  }

  public ImageDescriptor getDescriptor() {
    return AbstractUIPlugin.imageDescriptorFromPlugin("org.zeroturnaround.eclipse", path);
  }
}
