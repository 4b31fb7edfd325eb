package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

/**
 * What the support form sends: the description, the reply email and the log files to attach.
 */
public class SupportFormData {

  private final String comment;
  private final String email;
  private final File[] logFiles;

  public SupportFormData(String comment, String email, File[] logFiles) {
    this.comment = comment;
    this.email = email;
    this.logFiles = logFiles == null ? new File[0] : logFiles;
  }

  public String getComment() {
    return comment;
  }

  public String getEmail() {
    return email;
  }

  public File[] getLogFiles() {
    return logFiles;
  }
}
