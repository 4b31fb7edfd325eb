package org.zeroturnaround.javarebel.reporting.model;

/**
 * Who sends the report; both fields are null when reporting is anonymous.
 */
public class UserMetadata {

  public final String uid;
  public final String email;

  public UserMetadata(String uid, String email) {
    this.uid = uid;
    this.email = email;
  }
}
