/*
 * Models a parameter made of a key, an optional value and a separator, which defaults to "=". It
 * renders as key, separator, value, or as the key alone when there is no value, and can be tested
 * against argument strings. An argument equal to the key always matches. Otherwise the argument
 * must start with the constant prefix, and the text after the first separator is then compared to
 * the fixed value or, if there is none, to an optional regex.
 */
package org.zeroturnaround.util.xml.changes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterDto {
  private static final String DEFAULT_SEPARATOR = "=";
  
  private String key;
  private String value;
  private String separator;
  private Pattern valuePattern;

  public ParameterDto(String key) {
    this.key = key;
    this.separator = DEFAULT_SEPARATOR;
  }

  public ParameterDto(String key, String value) {
    this.key = key;
    this.value = value;
    this.separator = DEFAULT_SEPARATOR;
  }

  public ParameterDto(String key, String value, String separator) {
    this.key = key;
    this.value = value;
    this.separator = separator;
  }
  
  public String getKey() {
    return key;
  }
  
  public String getValue() {
    return value;
  }
  
  public String getSeparator() {
    return separator;
  }
  
  /**
   * With a null value the prefix is just the key. For example, key "-Xfoo" then also
   * prefix-matches "-Xfoobar".
   */
  public String getConstantPrefix() {
    if (value == null) {
      return key;
    }
    return key + separator;
  }
  
  public void setValuePattern(Pattern p) {
    this.valuePattern = p;
  }
  
  /**
   * Returns this so it can be chained after construction, as in new
   * ParameterDto("k").setValuePattern("\\d+"). An invalid regex throws PatternSyntaxException.
   */
  public ParameterDto setValuePattern(String regexp) {
    this.valuePattern = Pattern.compile(regexp);
    return this;
  }

  @Override
  public String toString() {
    if (value == null) {
      return key;
    }
    return key + separator + value;
  }

  public boolean matches(String argumentString) {
    return matches(argumentString, true);
  }
  
  public boolean matchesWithoutValue(String argumentString) {
    return matches(argumentString, false);
  }
  
  /**
   * Example with key "-Dx" and value "1": "-Dx=1" starts with "-Dx=", the separator is at index 3,
   * and the value "1" equals, so the result is true. "-Dx=2" gives false, and "-Dxy" fails the
   * prefix test, so it also gives false.
   */
  public boolean matches(String argumentString, boolean matchValue) {
    // A bare-key argument matches whatever value or pattern is set.
    if (argumentString.equals(key)) {
      return true;
    }
    if (argumentString.startsWith(getConstantPrefix())) {
      // The value is the text after the first separator. It is "" when there is no
      // separator or nothing follows it.
      int sepidx = argumentString.indexOf(separator);
      String attributeValue = sepidx == -1 || sepidx + separator.length() >= argumentString.length() ? "" : argumentString.substring(sepidx + separator.length());
      
      // simple value comparison
      if (matchValue) {
        if (value != null || valuePattern != null) { // both null means we match if key matched
          if (attributeValue == null) {
            return false;
          }
          // When both a fixed value and a pattern are set, only the fixed value is checked.
          if (value != null) {
            return value.equals(attributeValue);
          } else if (valuePattern != null) {
            Matcher m = valuePattern.matcher(attributeValue);
            return m.matches();
          }
        }
      // just checking the value-part's pattern
      } else {
        // With matchValue false a fixed value is ignored, but a pattern still has to match.
        if (valuePattern != null) {
          if (attributeValue == null) {
            return false;
          }
          Matcher m = valuePattern.matcher(attributeValue);
          return m.matches();
        }
      }
      // if no attribute matchers are specified, then the parameter matches if the
      // "param name" part matches
      return true;
    }
    return false;
  }
}
