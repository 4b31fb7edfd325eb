/*
 * Holds one boolean constant fixed at false, which callers inline at compile time.
 */
package org.zeroturnaround.eclipse.nature;

public final class JRebelProjectConfiguration
{
  public static final boolean REBEL_XML_USE_RELATIVE_PATHS = false;
}
