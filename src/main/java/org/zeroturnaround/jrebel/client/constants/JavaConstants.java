/*
 * Gives the UTF-8 charset a shared constant name.
 */
package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JavaConstants {

  public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
