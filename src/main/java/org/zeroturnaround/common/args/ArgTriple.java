package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * Argument of the form key + separator + value, e.g. -javaagent:/a.jar or -Dkey=value.
 * It matches every token with the same key and separator; withValuesMatching narrows that to
 * tokens whose unquoted value the whole regex matches.
 */
public class ArgTriple<T> implements IArgument {

  private final String key;
  private final String sep;
  private final ArgValue<T> value;
  private final Pattern valuePattern;

  @SuppressWarnings("unchecked")
  public ArgTriple(String key, String sep, String value) {
    this(key, sep, (ArgValue<T>) new ArgValueString(value), null);
  }

  public ArgTriple(String key, String sep, ArgValue<T> value) {
    this(key, sep, value, null);
  }

  private ArgTriple(String key, String sep, ArgValue<T> value, Pattern valuePattern) {
    this.key = key;
    this.sep = sep;
    this.value = value;
    this.valuePattern = valuePattern;
  }

  public ArgTriple<T> withValuesMatching(String regex) {
    return new ArgTriple<T>(key, sep, value, Pattern.compile(regex));
  }

  public String getKey() {
    return key;
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return key + sep + value.asString(formatter);
  }

  @Override
  public boolean matches(String token) {
    if (!token.startsWith(key + sep)) {
      return false;
    }
    return valuePattern == null
        || valuePattern.matcher(value.fromString(token.substring(key.length() + sep.length())).asString(ArgFormatter.ID)).matches();
  }

  @Override
  public String toString() {
    return asString(ArgFormatter.ID);
  }
}
