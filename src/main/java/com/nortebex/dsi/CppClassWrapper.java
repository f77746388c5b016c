/*
 * Holds a native object handle as a long. Subclasses may reset it to zero through clearObjRef.
 */
package com.nortebex.dsi;

public abstract class CppClassWrapper {
  private long m_objRef = 0;
  public CppClassWrapper(long ptr) {
    m_objRef = ptr;
    assert(0 != ptr);
  }

  public final long getObjRef() {
    return m_objRef;
  }

  protected final void clearObjRef() {
    m_objRef = 0;
  }
}
