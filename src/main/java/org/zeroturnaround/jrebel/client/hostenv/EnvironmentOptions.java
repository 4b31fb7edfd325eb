package org.zeroturnaround.jrebel.client.hostenv;

/**
 * Facts about the IDE the client runs in.
 */
public interface EnvironmentOptions {

  enum Property {
    PROPERTY_IDE, PROPERTY_IDE_VERSION, PROPERTY_IDE_PRODUCT, PROPERTY_IDE_PLUGIN_VERSION, PROPERTY_IDE_PLATFORM_VERSION,
    PROPERTY_SYNC_AUTOMATICALLY
  }

  /**
   * @return null when the IDE does not know the property.
   */
  String getProperty(Property property);
}
