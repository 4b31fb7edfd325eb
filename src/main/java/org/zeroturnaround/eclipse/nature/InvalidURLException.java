package org.zeroturnaround.eclipse.nature;

/**
 * Thrown when a remote deployment URL is not valid.
 */
public class InvalidURLException extends Exception {

  private final static long serialVersionUID = 1L;
}
