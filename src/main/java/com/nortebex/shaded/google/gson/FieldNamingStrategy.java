package com.nortebex.shaded.google.gson;

import java.lang.reflect.Field;

/**
 * Field naming strategy used when converting a Java object to JSON. This strategy is invoked
 * for each field that is serialized or deserialized and allows customization
 * of the naming policy for a field.
 */
public interface FieldNamingStrategy {
  /**
   * Translates the given field into its JSON field name.
   *
   * @param f the originally declared field
   * @return the name to use in the JSON
   */
  String translateName(Field f);
}
