/*
 * Defines a BER BIT STRING type whose named constants give flag bit positions, with constructors
 * that pass straight to the bit string base class.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

/**
 * Класс, описывающий флаги для Pin и IVector
 */
public class PinIVectorFlags extends com.objsys.asn1j.runtime.Asn1BitString {
  // Types and constants 

  public static final int pifSmashSalt = 0;
  public static final int pifHashPrev = 1;

  // Constructors 

  public PinIVectorFlags () {
    // One byte leaves room for bit positions 0 through 7, covering both named flags.
    value = new byte[1];
  }

  public PinIVectorFlags (int numBits, byte[] value) {
    super(numBits, value);
  }

  public PinIVectorFlags (boolean[] bits) {
    super(bits);
  }

  public PinIVectorFlags (String bitString) throws com.objsys.asn1j.runtime.Asn1ValueParseException {
    super(bitString);
  }

  public PinIVectorFlags (java.util.BitSet bits) {
    super(bits);
  }

}
