package com.nortebex.shaded.google.gson;

/**
 * Defines how strictly JSON is parsed.
 */
public enum Strictness {

  /** Accepts JSON that does not conform to the specification. */
  LENIENT,

  /** Strict parsing with some legacy deviations from the specification. */
  LEGACY_STRICT,

  /** Strict parsing that enforces the JSON specification. */
  STRICT,

}
