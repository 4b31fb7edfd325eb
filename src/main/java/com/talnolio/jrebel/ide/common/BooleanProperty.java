/*
 * Boolean setting kept as text in IdeStorage; Boolean.valueOf reads any text except
 * case-insensitive "true" as false.
 */
package com.talnolio.jrebel.ide.common;

class BooleanProperty extends StorageProperty<Boolean> {
  BooleanProperty(String key, Boolean defaultValue, IdeStorage ideStorage) {
    super(key, defaultValue, ideStorage);
  }

  @Override
  String toStringValue(Boolean value) {
    return value.toString();
  }

  @Override
  Boolean parseValue(String value) {
    return Boolean.valueOf(value);
  }
}
