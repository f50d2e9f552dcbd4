/*
 * Holds one of five string alternatives for a given name and converts it to and from BER. decode
 * reads the next tag and length, rewinds the buffer, and picks the alternative whose universal tag
 * matches. A fresh string object of that type then decodes itself. encode switches on the stored
 * choice id and delegates to the held string. Both directions reject a length outside 0 to 32768.
 * The choice adds no tag of its own, so its encoding is exactly the chosen string's encoding.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BMPString;
import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1T61String;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTF8String;
import com.objsys.asn1j.runtime.Asn1UniversalString;

public class _givenName_Type extends Asn1Choice {

  /**
   * These choice ids are stored by setElement and read by getElemName, decode and encode, so
   * changing one value means changing it in all three places.
   */
  public static final byte _UTF8STRING = 1;
  public static final byte _PRINTABLESTRING = 2;
  public static final byte _TELETEXSTRING = 3;
  public static final byte _UNIVERSALSTRING = 4;
  public static final byte _BMPSTRING = 5;

  public _givenName_Type() {
  }

  /**
   * choiceID must match the runtime type of data, because encode casts element according to the
   * id; pairing 1 with a BMP string, for instance, ends in a ClassCastException at encode time.
   */
  public _givenName_Type(byte choiceID, Asn1Type data) {
    setElement(choiceID, data);
  }

  public String getElemName() {

    switch (choiceID) {
    case 1: return "utf8String";
    case 2: return "printableString";
    case 3: return "teletexString";
    case 4: return "universalString";
    case 5: return "bmpString";
    }
    // Reached for any id outside 1 to 5.
    return "UNDEFINED";
  }

  public void set_utf8String(Asn1UTF8String data) {
    setElement(_UTF8STRING, data);
  }

  public void set_printableString(Asn1PrintableString data) {
    setElement(_PRINTABLESTRING, data);
  }

  public void set_teletexString(Asn1T61String data) {
    setElement(_TELETEXSTRING, data);
  }

  public void set_universalString(Asn1UniversalString data) {
    setElement(_UNIVERSALSTRING, data);
  }

  public void set_bmpString(Asn1BMPString data) {
    setElement(_BMPSTRING, data);
  }

  public void decode(Asn1BerDecodeBuffer buf, boolean explicit, int implicitLen)
      throws Asn1Exception, java.io.IOException {

    Asn1Tag lastTag = new Asn1Tag();
    int lastLen;

    // peek at the tag, then rewind so the chosen element decodes it itself
    buf.mark(8);
    // After the reset, the chosen element's decode is called with explicit=true, so it reads this
    // same tag and length again itself; lastLen is also passed to that call.
    lastLen = buf.decodeTagAndLength(lastTag);
    if (lastTag.equals((short) 0, (short) 0, 12)) {
      buf.reset();
      Asn1UTF8String s = new Asn1UTF8String();
      setElement(_UTF8STRING, s);
      element.decode(buf, true, lastLen);
      // The bound is checked only after decoding, so on failure this choice already holds the
      // oversized string; a 32768-character value passes and a 32769-character one throws.
      if ((s.getLength() < 0 ) || (s.getLength() > 32768)) {
        throw new Asn1ConsVioException("utf8String.getLength()",s.getLength());
      }
    }
    else if (lastTag.equals((short) 0, (short) 0, 19)) {
      buf.reset();
      Asn1PrintableString s = new Asn1PrintableString();
      setElement(_PRINTABLESTRING, s);
      element.decode(buf, true, lastLen);
      if ((s.getLength() < 0 ) || (s.getLength() > 32768)) {
        throw new Asn1ConsVioException("printableString.getLength()",s.getLength());
      }
    }
    else if (lastTag.equals((short) 0, (short) 0, 20)) {
      buf.reset();
      Asn1T61String s = new Asn1T61String();
      setElement(_TELETEXSTRING, s);
      element.decode(buf, true, lastLen);
      if ((s.getLength() < 0 ) || (s.getLength() > 32768)) {
        throw new Asn1ConsVioException("teletexString.getLength()",s.getLength());
      }
    }
    else if (lastTag.equals((short) 0, (short) 0, 28)) {
      buf.reset();
      Asn1UniversalString s = new Asn1UniversalString();
      setElement(_UNIVERSALSTRING, s);
      element.decode(buf, true, lastLen);
      if ((s.getLength() < 0 ) || (s.getLength() > 32768)) {
        throw new Asn1ConsVioException("universalString.getLength()",s.getLength());
      }
    }
    else if (lastTag.equals((short) 0, (short) 0, 30)) {
      buf.reset();
      Asn1BMPString s = new Asn1BMPString();
      setElement(_BMPSTRING, s);
      element.decode(buf, true, lastLen);
      if ((s.getLength() < 0 ) || (s.getLength() > 32768)) {
        throw new Asn1ConsVioException("bmpString.getLength()",s.getLength());
      }
    }
    else {
      // Any tag other than the five universal string tags (12, 19, 20, 28, 30) ends decoding here,
      // for example an IA5String with tag 22, and setElement is not called.
      throw new Asn1InvalidChoiceOptionException(buf, lastTag);
    }

  }

  public int encode(Asn1BerEncodeBuffer buf, boolean explicit)
      throws Asn1Exception {

    int encLen = 0;

    switch (choiceID) {
    case _UTF8STRING:
      // The same bound as in decode is checked before writing, so an oversized string throws
      // before any of its bytes reach buf.
      if ((((Asn1UTF8String)element).getLength() < 0 ) || (((Asn1UTF8String)element).getLength() > 32768)) {
        throw new Asn1ConsVioException("utf8String.getLength()",((Asn1UTF8String)element).getLength());
      }
      encLen += ((Asn1UTF8String)element).encode(buf, true);
      break;
    case _PRINTABLESTRING:
      if ((((Asn1PrintableString)element).getLength() < 0 ) || (((Asn1PrintableString)element).getLength() > 32768)) {
        throw new Asn1ConsVioException("printableString.getLength()",((Asn1PrintableString)element).getLength());
      }
      encLen += ((Asn1PrintableString)element).encode(buf, true);
      break;
    case _TELETEXSTRING:
      if ((((Asn1T61String)element).getLength() < 0 ) || (((Asn1T61String)element).getLength() > 32768)) {
        throw new Asn1ConsVioException("teletexString.getLength()",((Asn1T61String)element).getLength());
      }
      encLen += ((Asn1T61String)element).encode(buf, true);
      break;
    case _UNIVERSALSTRING:
      if ((((Asn1UniversalString)element).getLength() < 0 ) || (((Asn1UniversalString)element).getLength() > 32768)) {
        throw new Asn1ConsVioException("universalString.getLength()",((Asn1UniversalString)element).getLength());
      }
      encLen += ((Asn1UniversalString)element).encode(buf, true);
      break;
    case _BMPSTRING:
      if ((((Asn1BMPString)element).getLength() < 0 ) || (((Asn1BMPString)element).getLength() > 32768)) {
        throw new Asn1ConsVioException("bmpString.getLength()",((Asn1BMPString)element).getLength());
      }
      encLen += ((Asn1BMPString)element).encode(buf, true);
      break;
    default:
      // Thrown when choiceID is none of the five ids, such as a value passed through the
      // two-argument constructor.
      throw new Asn1InvalidChoiceOptionException();
    }

    // encLen is the byte count written by the chosen string, tag and length included, because it
    // was encoded with explicit=true.
    return encLen;
  }

}
