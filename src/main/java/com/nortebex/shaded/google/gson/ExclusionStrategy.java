package com.nortebex.shaded.google.gson;

/**
 * A strategy definition that can be used to decide whether a field or a top-level class should be
 * serialized or deserialized as part of the JSON output/input.
 */
public interface ExclusionStrategy {
  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  boolean shouldSkipClass(Class<?> clazz);
}
