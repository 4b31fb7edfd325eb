package com.talnolio.javarebel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signature sent to the License Server. The plug-in ships no client signing key, so the
 * signature is the SHA-256 digest of the signed string; whether to trust it is the server's call.
 */
final class Signer {

  static byte[] sign(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
