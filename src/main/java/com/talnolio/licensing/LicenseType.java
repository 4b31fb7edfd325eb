package com.talnolio.licensing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum LicenseType {

  LS_FLOATING(0),
  LS_MANAGED(1);

  /**
   * Filled once by the static block below; codes must stay unique, or a later constant replaces an
   * earlier one.
   */
  private static final Map<Integer, LicenseType> valuesByCode = new HashMap<Integer, LicenseType>();

  static {
    for (LicenseType type : values()) {
      valuesByCode.put(type.code, type);
    }
  }

  private Integer code;

  private LicenseType(Integer code) {
    this.code = code;
  }

  /**
   * @return code object.
   */
  public final Integer getCode() {
    return code;
  }

  /**
   * @return a {@link java.util.Set} object.
   */
  private static Set<Integer> getCodes() {
    return valuesByCode.keySet();
  }

  /**
   * Returns the item with the given code, or {@code null} if there is none.
   *
   * @param code a {@link java.lang.Integer} object.
   * @return a {@link com.talnolio.licensing.LicenseType} object.
   */
  public static LicenseType fromCode(Integer code) {
    // An unknown code, or null, returns null.
    return valuesByCode.get(code);
  }
}
