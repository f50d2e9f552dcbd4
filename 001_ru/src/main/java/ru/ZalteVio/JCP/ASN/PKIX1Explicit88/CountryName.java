/*
 * Holds a choice between a NumericString that must be exactly three characters and a
 * PrintableString that must be exactly two, framed by an application-class constructed tag [1]
 * when implicit. Decoding peeks at the inner tag to pick the option, and encoding switches on
 * choiceID. Both directions throw Asn1ConsVioException on a wrong length.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1NumericString;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

public class CountryName extends Asn1Choice {

  /**
   * Values stored in choiceID; getElemName and encode switch on them, and any other value counts
   * as undefined.
   */
  public static final byte _X121_DCC_CODE  =   1;
  public static final byte _ISO_3166_ALPHA2_CODE =   2;


  // application, constructed, [1]
  public static final Asn1Tag TAG =
    new Asn1Tag((short) 64, (short) 32, 1);

  public CountryName() {
    super();
  }

  public CountryName(byte type, Asn1Type value) {
    setElement(type, value);
  }



  @Override
  public String getElemName() {

    switch (choiceID) {

    case _X121_DCC_CODE: return "x121_dcc_code";
    case _ISO_3166_ALPHA2_CODE: return "iso_3166_alpha2_code";
    default: return "UNDEFINED";

    }
  }

  public void set_x121_dcc_code(Asn1NumericString value) {
    setElement(_X121_DCC_CODE, value);
  }

  public void set_iso_3166_alpha2_code(Asn1PrintableString value) {
    setElement(_ISO_3166_ALPHA2_CODE, value);
  }

  public void decode(Asn1BerDecodeBuffer buf, boolean implicit, int explLen)
    throws Asn1Exception, IOException {

    int size;
    if (implicit) size = matchTag(buf, TAG);
    else size = explLen;

    Asn1Tag peekTag = new Asn1Tag();
    // The mark lets the buffer rewind after the tag is peeked, so the chosen element's own decode
    // reads its tag again with implicit true.
    buf.mark(8); // Asn1Tag + Asn1Length
    int elemLen = buf.decodeTagAndLength(peekTag);

    // universal, primitive, NumericString (18)
    if (peekTag.equals((short)0x0, (short)0x0,
        18)) {

      buf.reset();

      Asn1NumericString val = new Asn1NumericString();

      setElement(_X121_DCC_CODE, val);
      element.decode(buf, true, elemLen);

      // Length is checked after a full decode, so a four-digit value is read and then rejected
      // with length 4.
      if (val.getLength() != 3)
        throw new Asn1ConsVioException(
          "x121_dcc_code.getLength()", val.getLength());

    // universal, primitive, PrintableString (19)
    } else if (peekTag.equals((short)0x0, (short)0x0,
      19)) {

      buf.reset();

      Asn1PrintableString val = new Asn1PrintableString();

      setElement(_ISO_3166_ALPHA2_CODE, val);
      element.decode(buf, true, elemLen);

      // The same rule holds for the other option: a two-character value passes, and one or three
      // characters are rejected.
      if (val.getLength() != 2)
        throw new Asn1ConsVioException(
          "iso_3166_alpha2_code.getLength()", val.getLength());

    } else throw new Asn1InvalidChoiceOptionException(buf, peekTag);
  }

  public int encode(Asn1BerEncodeBuffer buf, boolean implicit)
    throws Asn1Exception {

    int size = 0;

    switch (choiceID) {

    case _X121_DCC_CODE:
      Asn1NumericString numeric = (Asn1NumericString) getElement();

      // On encode the length is checked before anything is written, so a rejected value leaves the
      // buffer unchanged.
      if (numeric.getLength() != 3)
        throw new Asn1ConsVioException(
          "x121_dcc_code.getLength()", numeric.getLength());

      size += numeric.encode(buf, true);

      break;

    case _ISO_3166_ALPHA2_CODE:
      Asn1PrintableString printable = (Asn1PrintableString) getElement();

      if (printable.getLength() != 2)
        throw new Asn1ConsVioException(
          "iso_3166_alpha2_code.getLength()", printable.getLength());

      size += printable.encode(buf, true);

      break;

    // An unset or unknown choiceID throws here, before any bytes are written.
    default: throw new Asn1InvalidChoiceOptionException();
    }

    // The outer tag is written after the inner element because the buffer fills from the back, so
    // it lands in front.
    if (implicit) size += buf.encodeTagAndLength(TAG, size);

    return size;
  }

}
