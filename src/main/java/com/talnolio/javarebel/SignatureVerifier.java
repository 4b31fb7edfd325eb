package com.talnolio.javarebel;

import com.talnolio.licensing.PublicKeys;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Checks that License Server data was signed with the vendor key in PublicKeys (RSA, SHA-256).
 * Any failure, including a key that cannot be loaded, counts as a bad signature.
 */
final class SignatureVerifier {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * data is signed as its UTF-8 bytes; signature is Base64.
   */
  static boolean verify(String data, String signature) {
    return data != null && signature != null && verify(data.getBytes(StandardCharsets.UTF_8), RandomEncoder.decode(signature));
  }

  static boolean verify(byte[] data, byte[] signature) {
    if (data == null || signature == null) {
      return false;
    }
    try {
      RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
      verifier.init(false, PublicKeys.loadSecondKey());
      verifier.update(data, 0, data.length);
      return verifier.verifySignature(signature);
    } catch (Exception e) {
      LOG.warn("Signature check failed: " + Throwables.describe(e));
      return false;
    }
  }
}
