package com.talnolio.myjrebel.client.util;

import java.util.Base64;

public class ByteUtil {

  /**
   * Decodes base64 text, ignoring whitespace such as the line breaks of a pasted code.
   * Throws IllegalArgumentException when the text is not base64.
   */
  public static byte[] base64ToBytes(String text) {
    return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
  }
}
