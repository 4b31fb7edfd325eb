package org.zeroturnaround.jrebel.client.nightly;

/**
 * The newest nightly build the build service offers: its agent version, file name and size.
 */
public class NightlyDto {

  public final String version;
  public final String file;
  public final long size;

  public NightlyDto(String version, String file, long size) {
    this.version = version;
    this.file = file;
    this.size = size;
  }
}
