/*
 * Parses a License Server reply with a small recursive JSON reader and keeps the whole object in
 * fields. The base constructor fills the common fields; ConnectionReply and LeaseReply then read
 * their own keys from the same map through string and number. Scalars stay text, so conversion to
 * numbers happens only in number and can throw there.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A License Server reply: a JSON object whose keys are named in ServerResponseFields. Missing
 * fields stay null; a body that is not JSON leaves every field null.
 */
public class ServerReply implements ServerResponseFields {

  public final String jsonStatusCode;
  public final String message;
  public final String signature;
  public final String validUntil;
  public final String serverProtocolVersion;
  /**
   * The whole parsed object, left for subclasses; empty when parsing failed.
   */
  protected final Map<String, Object> fields;

  public ServerReply(String body) {
    Map<String, Object> parsed;
    // Any RuntimeException counts as a non-JSON body: a null body, running past the end, a
    // non-string key or a top level that is not an object.
    try {
      parsed = parseJson(body);
    } catch (RuntimeException e) {
      parsed = new LinkedHashMap<String, Object>();
    }
    fields = parsed;
    jsonStatusCode = string(STATUS_CODE_FIELD);
    // MSG_FIELD wins; STATUS_MESSAGE_FIELD is used only when it is absent.
    message = string(MSG_FIELD) != null ? string(MSG_FIELD) : string(STATUS_MESSAGE_FIELD);
    signature = string(SIGNATURE_FIELD);
    validUntil = string(VALID_UNTIL_FIELD);
    serverProtocolVersion = string(SERVER_PROTOCOL_VERSION_FIELD);
  }

  protected final String string(String key) {
    Object value = fields.get(key);
    // Arrays and objects give null, so only scalars come back, numbers as their literal text such
    // as "42".
    return value == null || value instanceof List || value instanceof Map ? null : value.toString();
  }

  protected final Long number(String key) {
    String value = string(key);
    // Long.valueOf throws NumberFormatException on text like "1.5" or "true", outside the
    // constructor's try.
    return value == null ? null : Long.valueOf(value);
  }

  public static class ConnectionReply extends ServerReply {
    /** The reply's status code, as jsonStatusCode. */
    public final String status;

    public ConnectionReply(String body) {
      super(body);
      status = jsonStatusCode;
    }
  }

  public static class LeaseReply extends ServerReply {
    public final Long id;
    public final String serverRandomness;
    public final String validFrom;
    public final String serverOwner;
    public final String serverVersion;
    public final String serverGuid;
    public final Integer licenseType;
    public final String orderId;
    public final String[] zeroIds;

    public LeaseReply(String body) {
      super(body);
      id = number(ID_FIELD);
      serverRandomness = string(SERVER_RANDOMNESS_FIELD);
      validFrom = string(VALID_FROM_FIELD);
      serverOwner = string(COMPANY_FIELD);
      serverVersion = string(SERVER_VERSION_FIELD);
      serverGuid = string(SERVER_GUID_FIELD);
      // A value such as 3 is read as Long and narrowed with intValue.
      licenseType = number(LICENSE_TYPE_FIELD) == null ? null : number(LICENSE_TYPE_FIELD).intValue();
      orderId = string(ORDER_ID_FIELD);
      Object ids = fields.get(ZERO_IDS_FIELD);
      // Each element goes through String.valueOf, so a JSON null element becomes "null"; a missing
      // or non-array field gives null.
      zeroIds = ids instanceof List ? ((List<?>) ids).stream().map(String::valueOf).toArray(String[]::new) : null;
    }
  }

  /**
   * Reads one JSON object. Strings are unescaped; numbers, true and false are kept as their text,
   * null as null, arrays as lists and nested objects as maps. Throws on malformed input.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseJson(String json) {
    // One-element array used as a cursor shared by the recursive calls.
    int[] pos = {0};
    Object value = readValue(json, pos);
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException("Not a JSON object");
    }
    return (Map<String, Object>) value;
  }

  private static Object readValue(String s, int[] pos) {
    char c = next(s, pos);
    if (c == '{') {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      while ((c = next(s, pos)) != '}') {
        if (c == ',') {
          continue;
        }
        // Steps back so readValue re-reads the key's opening quote; the cast throws for a key that
        // is not a string.
        pos[0]--;
        String key = (String) readValue(s, pos);
        if (next(s, pos) != ':') {
          throw new IllegalArgumentException("Expected ':' at " + pos[0]);
        }
        // A repeated key keeps the later value.
        map.put(key, readValue(s, pos));
      }
      return map;
    } else if (c == '[') {
      List<Object> list = new ArrayList<Object>();
      while ((c = next(s, pos)) != ']') {
        if (c != ',') {
          pos[0]--;
          list.add(readValue(s, pos));
        }
      }
      return list;
    } else if (c == '"') {
      StringBuilder sb = new StringBuilder();
      // Characters inside a string are taken as they are, white space included; an escape other
      // than u or bfnrt keeps the character after the backslash, as for \" and \\.
      while ((c = s.charAt(pos[0]++)) != '"') {
        if (c == '\\') {
          c = s.charAt(pos[0]++);
          if (c == 'u') {
            // The substring bounds also move the cursor past the four hex digits.
            c = (char) Integer.parseInt(s.substring(pos[0], pos[0] += 4), 16);
          } else if ("bfnrt".indexOf(c) >= 0) {
            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
          }
        }
        sb.append(c);
      }
      return sb.toString();
    }
    // Bare token: starts one back because next already consumed its first character, and ends at a
    // delimiter, e.g. 12 in {"a":12}.
    int start = pos[0] - 1;
    while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
      pos[0]++;
    }
    String token = s.substring(start, pos[0]);
    return "null".equals(token) ? null : token;
  }

  /**
   * The next character that is not white space.
   */
  private static char next(String s, int[] pos) {
    // Running past the end throws StringIndexOutOfBoundsException, which the constructor treats as
    // malformed input.
    while (Character.isWhitespace(s.charAt(pos[0]))) {
      pos[0]++;
    }
    return s.charAt(pos[0]++);
  }
}
