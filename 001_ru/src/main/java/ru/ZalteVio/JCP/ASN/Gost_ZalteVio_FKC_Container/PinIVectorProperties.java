/*
 * Holds four required members of a BER SEQUENCE: three integers followed by a PinIVectorFlags bit
 * string. decode matches them strictly in that order and throws a missing-required error at the
 * first absent one. encode writes them last to first because the encode buffer grows from its end.
 * The long-valued constructor wraps each number in an Asn1Integer, so callers can build an
 * instance without creating the wrappers themselves.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.IntHolder;

/**
 * Класс, описывающий параметры pinIVector.
 */
public class PinIVectorProperties extends com.objsys.asn1j.runtime.Asn1Type {
  // Components

  public  com.objsys.asn1j.runtime.Asn1Integer pinECNumber;
  public  com.objsys.asn1j.runtime.Asn1Integer pinPointNumber;
  public  com.objsys.asn1j.runtime.Asn1Integer hashNIteration;
  public  PinIVectorFlags flags;

  // Constructors 

  public PinIVectorProperties () {}

  public PinIVectorProperties (com.objsys.asn1j.runtime.Asn1Integer pinECNumber, com.objsys.asn1j.runtime.Asn1Integer pinPointNumber, com.objsys.asn1j.runtime.Asn1Integer hashNIteration, PinIVectorFlags flags) {
    this.pinECNumber = pinECNumber;
    this.pinPointNumber = pinPointNumber;
    this.hashNIteration = hashNIteration;
    this.flags = flags;
  }

  /**
   * Only the three counts are wrapped; flags is stored as given, so it still must be non-null
   * before encode.
   */
  public PinIVectorProperties (long pinECNumber, long pinPointNumber, long hashNIteration, PinIVectorFlags flags) {
    this.pinECNumber = new com.objsys.asn1j.runtime.Asn1Integer(pinECNumber);
    this.pinPointNumber = new com.objsys.asn1j.runtime.Asn1Integer(pinPointNumber);
    this.hashNIteration = new com.objsys.asn1j.runtime.Asn1Integer(hashNIteration);
    this.flags = flags;
  }

  // Methods 

  public void init ()
  {
    pinECNumber = null;
    pinPointNumber = null;
    hashNIteration = null;
    flags = null;
  }


  public void decode (com.objsys.asn1j.runtime.Asn1BerDecodeBuffer buffer,
                      boolean explicit,
                      int tagLen)
    throws com.objsys.asn1j.runtime.Asn1Exception,
           java.io.IOException
  {
    if (explicit) {
      tagLen = matchTag(buffer, Asn1Tag.SEQUENCE);
    }

    Asn1Tag _tag1;

    this.init();
    Asn1BerDecodeContext _parent = new Asn1BerDecodeContext(buffer, tagLen);
    IntHolder _bytesDecoded = new IntHolder();

    // Tag class 0, form 0, number 2 is the universal INTEGER tag. The first three members all
    // carry it, so only position tells them apart, and two values swapped in the encoding would
    // decode without error into the wrong fields.
    if (_parent.matchElemTag((short) 0, (short) 0, 2, _bytesDecoded, false)) {
      pinECNumber = new com.objsys.asn1j.runtime.Asn1Integer();
      pinECNumber.decode(buffer, true, _bytesDecoded.value);

      if (_parent.matchElemTag((short) 0, (short) 0, 2, _bytesDecoded, false)) {
        pinPointNumber = new com.objsys.asn1j.runtime.Asn1Integer();
        pinPointNumber.decode(buffer, true, _bytesDecoded.value);

        if (_parent.matchElemTag((short) 0, (short) 0, 2, _bytesDecoded, false)) {
          hashNIteration = new com.objsys.asn1j.runtime.Asn1Integer();
          hashNIteration.decode(buffer, true, _bytesDecoded.value);

          if (_parent.matchElemTag((short) 0, (short) 0, 3, _bytesDecoded, false)) {
            flags = new PinIVectorFlags();
            flags.decode(buffer, true, _bytesDecoded.value);

            // Trailing content is accepted unless it starts with another INTEGER or BIT STRING,
            // which would mean an extra or out-of-order member.
            if (!_parent.expired()) {
              _tag1 = buffer.peekTag();

              if (_tag1.equals((short) 0, (short) 0, 2) ||
                  _tag1.equals((short) 0, (short) 0, 3)) {
                throw new com.objsys.asn1j.runtime.Asn1SeqOrderException();
              }
            }
          }
          else
            throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buffer);
        }
        else
          throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buffer);
      }
      else
        throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buffer);
    }
    else
      throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buffer);
  }


  public int encode (com.objsys.asn1j.runtime.Asn1BerEncodeBuffer buffer, boolean explicit)
    throws com.objsys.asn1j.runtime.Asn1Exception
  {
    int bytesEncoded = 0;

    bytesEncoded += flags.encode(buffer, true);
    bytesEncoded += hashNIteration.encode(buffer, true);
    bytesEncoded += pinPointNumber.encode(buffer, true);
    bytesEncoded += pinECNumber.encode(buffer, true);

    // Example: with values 1, 2 and 1000 the integers take 3, 3 and 4 bytes; if the flags take 4
    // more, the 14 content bytes get a 2-byte SEQUENCE header and 16 is returned.
    if (explicit) {
      bytesEncoded +=
        buffer.encodeTagAndLength(Asn1Tag.SEQUENCE, bytesEncoded);
    }

    return bytesEncoded;

  } // encode()

}
