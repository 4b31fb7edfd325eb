/*
 * Integer setting kept as decimal text; stored text that is not a valid int makes Integer.parseInt
 * throw NumberFormatException.
 */
package com.talnolio.jrebel.ide.common;

class IntegerProperty extends StorageProperty<Integer> {

  IntegerProperty(String key, Integer defaultValue, IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(Integer value) {
    return String.valueOf(value);
  }

  @Override
  Integer parseValue(String value) {
    return Integer.parseInt(value);
  }
}
