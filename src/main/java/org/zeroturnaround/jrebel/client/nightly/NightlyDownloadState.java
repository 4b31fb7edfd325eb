/*
 * Steps of a nightly download in the order they are reported, ending in COMPLETE, CANCELLED or
 * ERROR; each has a text for the progress UI.
 */
package org.zeroturnaround.jrebel.client.nightly;

public enum NightlyDownloadState {
  NEW("Starting"),
  CHECKING_LATEST_VERSION("Checking latest nightly version"),
  DOWNLOADING("Downloading nightly build"),
  EXTRACTING("Extracting agent"),
  COMPLETE("Nightly build ready"),
  CANCELLED("Cancelled"),
  ERROR("Nightly download failed");

  private final String description;

  private NightlyDownloadState(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
