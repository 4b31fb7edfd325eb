package com.talnolio.licensing;

import java.io.IOException;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public final class PublicKeys {
  private static final byte[] firstKeyBytes = new byte[]{
      /* placeholder: DER-encoded RSA public key */
  };

  private static final byte[] secondKeyBytes = new byte[]{
      /* placeholder: DER-encoded RSA public key */
  };

  /**
   * Parses DER-encoded bytes; the cast throws ClassCastException if the parsed key is not RSA.
   */
  private static RSAKeyParameters loadFirstKey() throws IOException {
    return (RSAKeyParameters) PublicKeyFactory.createKey(firstKeyBytes);
  }

  /**
   * @return a {@link org.bouncycastle.crypto.params.RSAKeyParameters} object.
   * @throws java.io.IOException if any.
   */
  public static final RSAKeyParameters loadSecondKey() throws IOException {
    // Parsed again on every call; nothing is cached.
    return (RSAKeyParameters) PublicKeyFactory.createKey(secondKeyBytes);
  }

}
