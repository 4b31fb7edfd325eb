package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

/**
 * Follows a nightly download; polled for cancellation between its steps.
 */
public interface NightlySetupListener {

  void onStateChange(NightlyDownloadState state);

  /** The downloaded agent jar, ready to be used. */
  void onAgentReady(File agent);

  boolean isCancelled();
}
