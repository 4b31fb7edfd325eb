package org.zeroturnaround.jrebel.client.feature.external;

/**
 * What switched modules between IDE and build tool rebel.xml generation; id names it in metrics.
 */
public enum RebelXmlAction {
  AUTOCONVERT("autoconvert"),
  AUTOCONVERT_UNDO("autoconvert-undo"),
  BULK_CONVERT_IDE("bulk-convert-ide"),
  BULK_CONVERT_EXTERNAL("bulk-convert-external"),
  MANUAL_CONVERT_IDE("manual-convert-ide"),
  MANUAL_CONVERT_EXTERNAL("manual-convert-external");

  public final String id;

  RebelXmlAction(String id) {
    this.id = id;
  }
}
