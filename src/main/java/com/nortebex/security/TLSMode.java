/*
 * Maps the text of a tlsmode setting to constants whose declaration order runs from weakest to
 * strongest, and answers what each mode demands.
 */
package com.nortebex.security;

import java.util.ArrayList;
import java.util.List;

public enum TLSMode {
  DISABLE("disable"),
  PREFER("prefer"),
  REQUIRE("require"),
  VERIFY_CA("verify-ca"),
  VERIFY_FULL("verify-full");

  /**
   * Cached once, because values() returns a fresh copy on every call.
   */
  public static final TLSMode[] VALUES = values();
  public final String value;

  TLSMode(String value)
  {
    this.value = value;
  }

  /**
   * Matching ignores case, so "Verify-CA" gives VERIFY_CA, while null or unknown text throws.
   */
  public static TLSMode fromString(String tlsmode) throws IllegalArgumentException {
    for(TLSMode tlsMode: TLSMode.VALUES) {
      if (tlsMode.value.equalsIgnoreCase(tlsmode)) {
        return tlsMode;
      }
    }
    throw new IllegalArgumentException("Invalid tlsmode value: " + tlsmode);
  }

  @Override
  public String toString() {
    return value;
  }

  public static List<String> stringValues() {
    List<String> result = new ArrayList<>();
    for (TLSMode tlsMode: TLSMode.VALUES)
      result.add(tlsMode.value);
    return result;
  }

  public boolean requestsEncryption() {
    // Compares by declaration order, so PREFER, REQUIRE and both verify modes return true, but
    // DISABLE does not.
    return this.compareTo(PREFER) >= 0;
  }

  public boolean requiresEncryption() {
    return this.compareTo(REQUIRE) >= 0;
  }

  public boolean verifyCertificate() {
    return this == VERIFY_CA || this == VERIFY_FULL;
  }

  public boolean verifyPeerName() {
    return this == VERIFY_FULL;
  }
}
