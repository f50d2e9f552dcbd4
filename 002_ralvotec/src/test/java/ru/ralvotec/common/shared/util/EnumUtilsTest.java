/*
 * Checks EnumUtils' bit vectors, in which each enum constant stands for the bit at its ordinal, so
 * READ is 0b01 and WRITE is 0b10.
 */
package ru.ralvotec.common.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * Bit vectors over enum constants (EnumUtils).
 */
class EnumUtilsTest {

  enum Mode {
    READ,
    /**
     * With a body, WRITE is an instance of an anonymous subclass of Mode and its toString differs
     * from its name, yet its bit must still come from ordinal 1.
     */
    WRITE {
      @Override
      public String toString() {
        return "write";
      }
    }
  }

  enum Wide {
    C0, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, C12, C13, C14, C15, C16,
    C17, C18, C19, C20, C21, C22, C23, C24, C25, C26, C27, C28, C29, C30, C31, C32
  }

  @Test
  void checkBitOfConstantWithBody() {
    assertTrue(EnumUtils.checkBit(Mode.WRITE, 0b10));
    assertFalse(EnumUtils.checkBit(Mode.WRITE, 0b01));
    assertTrue(EnumUtils.checkBitOnly(Mode.WRITE, 0b10));
  }

  @Test
  void processBitVectorIgnoresOrdinalsPastInt() {
    // In Java an int shift by 32 wraps to a shift by 0, so 1 << 32 equals 1; for the vector 1 only
    // C0 may come back, not C32 as well.
    assertEquals(EnumSet.of(Wide.C0), EnumUtils.processBitVector(Wide.class, 1));
  }
}
