package org.zeroturnaround.eclipse.launch;

import org.zeroturnaround.util.xml.changes.ParameterDto;

/**
 * 
 * -Xshareclasses, -noverify and -javaagent must be specified before other Java parameters, so we insert it at the very
 * beginning of arguments list.
 * 
 * Ideally we should parse -X commands and insert javaagent after them, but current solution looks sufficient in most
 * cases.
 * 
 */
public class JVMParams {
  /**
   * Names of the variables written as ${jrebel_args} and ${jrebel_args.unquoted}. The LaunchHelper
   * patterns spell the same names, so change both together.
   */
  public static final String JREBEL_ARGS = "jrebel_args";
  public static final String JREBEL_ARGS_UNQUOTED = "jrebel_args.unquoted";

  public static final String SHARE_CLASSES_KEY = "-Xshareclasses";
  public static final String SHARE_CLASSES_SEPARATOR = ":";
  public static final String SHARE_CLASSES_VALUE = "none";

  public static final String BOOTCLASSPATH_KEY = "-Xbootclasspath/p";
  public static final String BOOTCLASSPATH_SEPARATOR = ":"; // Just the standard value. Can be theoretically something
                                                            // else, like = or space or whatever.

  public static final String NO_VERIFY_KEY = "-noverify";

  public static final String JAVAAGENT_KEY = "-javaagent";
  public static final String JAVAAGENT_SEPARATOR = ":";
  /**
   * Gives "-javaagent:".
   */
  public static final String JAVAAGENT_PREFIX = JAVAAGENT_KEY + JAVAAGENT_SEPARATOR;

  public static final String PROPERTY_SEPARATOR = "=";

  public static final String JREBEL_LOGGING_KEY = "-Drebel.log";
  public static final String JREBEL_LOGGING_VALUE = "true";
  /**
   * Gives "-Drebel.log=true". LaunchHelper finds logging by a plain substring search for this
   * exact text.
   */
  public static final String JREBEL_LOGGING_INSTALLATION_STRING = JREBEL_LOGGING_KEY + PROPERTY_SEPARATOR + JREBEL_LOGGING_VALUE;

  public static final String REBEL_WORKSPACE_PATH_KEY = "-Drebel.workspace.path";
  public static final String REBEL_METADATA_PATH_KEY = "-Drebel.metadata.path";

  public static final ParameterDto SHARE_CLASSES_PARAMETER = new ParameterDto(SHARE_CLASSES_KEY, SHARE_CLASSES_VALUE, SHARE_CLASSES_SEPARATOR);

  public static final ParameterDto NO_VERIFY_PARAMETER = new ParameterDto(NO_VERIFY_KEY);

  public static final ParameterDto REBEL_LOGGING_PARAMETER = new ParameterDto(JREBEL_LOGGING_KEY, JREBEL_LOGGING_VALUE, PROPERTY_SEPARATOR);

  /**
   * The search objects carry a null value and match by the value pattern instead. Both use the
   * same jrebel.jar pattern.
   */
  public static final ParameterDto BOOTCLASSPATH_SEARCH_DTO = new ParameterDto(BOOTCLASSPATH_KEY, null, BOOTCLASSPATH_SEPARATOR).setValuePattern(".*jrebel\\.jar");
  public static final String JAVAAGENT_SEARCH_VALUE_PATTERN = ".*jrebel\\.jar";
  public static final ParameterDto JAVAAGENT_SEARCH_DTO = new ParameterDto(JAVAAGENT_KEY, null, JAVAAGENT_SEPARATOR).setValuePattern(JAVAAGENT_SEARCH_VALUE_PATTERN);

  public static final ParameterDto REBEL_WORKSPACE_PATH_KEY_DTO = new ParameterDto(REBEL_WORKSPACE_PATH_KEY);
  public static final ParameterDto REBEL_METADATA_PATH_KEY_DTO = new ParameterDto(REBEL_METADATA_PATH_KEY);
}
