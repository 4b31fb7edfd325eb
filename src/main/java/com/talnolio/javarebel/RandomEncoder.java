package com.talnolio.javarebel;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Randomness and signatures travel as Base64 text in License Server requests and replies.
 */
final class RandomEncoder {

  private static final SecureRandom RANDOM = new SecureRandom();

  static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  static String encode(byte[] bytes) {
    return Base64.encodeBase64String(bytes);
  }

  /**
   * Null stays null.
   */
  static byte[] decode(String text) {
    return text == null ? null : Base64.decodeBase64(text);
  }
}
