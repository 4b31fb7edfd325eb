package org.zeroturnaround.common.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class MetricsUtil {

  private static final DateTimeFormatter MIXPANEL_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

  /**
   * The date form the metrics service reads: ISO date and time in UTC without zone, e.g.
   * 2024-05-01T13:45:00.
   */
  public static String toMixPanelDateFormat(long timestamp) {
    return MIXPANEL_DATE_FORMAT.format(Instant.ofEpochMilli(timestamp));
  }
}
