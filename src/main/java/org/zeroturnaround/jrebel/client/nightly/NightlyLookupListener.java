/*
 * Gets the result of refresh's background lookup, on that lookup's thread.
 */
package org.zeroturnaround.jrebel.client.nightly;

public interface NightlyLookupListener {

  void gotResponse(NightlyDto dto);

  void gotError();
}
