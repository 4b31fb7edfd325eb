/*
 * Plain string setting, stored and returned unchanged; an absent key still reads as the given
 * default.
 */
package com.talnolio.jrebel.ide.common;

class StringProperty extends StorageProperty<String> {
  StringProperty(String key, String defaultValue, IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(String value) {
    return value;
  }

  @Override
  String parseValue(String value) {
    return value;
  }

}
