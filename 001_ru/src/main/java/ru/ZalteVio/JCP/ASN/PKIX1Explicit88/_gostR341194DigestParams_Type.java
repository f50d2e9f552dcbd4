package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

/**
 * Parameters of the GOST R 34.11-94 digest algorithm: CHOICE between an ASN.1 NULL and the OID of
 * a digest parameter set; decode dispatches on the first tag and rewinds so the element reads its
 * own tag.
 */
public class _gostR341194DigestParams_Type extends Asn1Choice {

  public static final byte _NULL_ = 1;
  public static final byte _PARAMS = 2;

  public _gostR341194DigestParams_Type() {
  }

  public _gostR341194DigestParams_Type(byte choiceID, Asn1Type data) {
    setElement(choiceID, data);
  }

  public String getElemName() {

    switch (choiceID) {
    case 1: return "null_";
    case 2: return "params";
    }
    return "UNDEFINED";
  }

  public void set_null_(NULLParams data) {
    setElement(_NULL_, data);
  }

  public void set_params(Asn1ObjectIdentifier data) {
    setElement(_PARAMS, data);
  }

  /**
   * The explicit and implicitLen arguments are ignored because both alternatives are identified by
   * their universal tags.
   */
  public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
      throws Asn1Exception, java.io.IOException {

    Asn1Tag lastTag = new Asn1Tag();
    int lastLen;

    // peek at the tag, then rewind so the chosen element decodes it itself
    buf.mark(8);
    lastLen = buf.decodeTagAndLength(lastTag);
    // Tag 5 is the primitive universal NULL; tag 6 below is an OBJECT IDENTIFIER.
    if (lastTag.equals((short) 0, (short) 0, 5)) {
      buf.reset();
      setElement(_NULL_, new NULLParams());
      element.decode(buf, true, lastLen);
    }
    else if (lastTag.equals((short) 0, (short) 0, 6)) {
      buf.reset();
      setElement(_PARAMS, new Asn1ObjectIdentifier());
      element.decode(buf, true, lastLen);
    }
    else {
      throw new Asn1InvalidChoiceOptionException(buf, lastTag);
    }

  }

  public int encode(Asn1BerEncodeBuffer buf, boolean explicit)
      throws Asn1Exception {

    int encLen = 0;

    // Encoding trusts that element matches choiceID; the default case covers an unset choice.
    switch (choiceID) {
    case _NULL_:
      encLen += ((NULLParams)element).encode(buf, true);
      break;
    case _PARAMS:
      encLen += ((Asn1ObjectIdentifier)element).encode(buf, true);
      break;
    default:
      throw new Asn1InvalidChoiceOptionException();
    }

    return encLen;
  }

}
