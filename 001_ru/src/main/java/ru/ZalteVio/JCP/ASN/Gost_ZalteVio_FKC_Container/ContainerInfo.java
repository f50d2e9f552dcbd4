/*
 * Represents a BER-encoded choice between two octet-string alternatives, each wrapped in its own
 * constructed context-specific tag, plus an open extension slot for any other tag. The choiceID
 * field decides which alternative encode writes and which name getElemName reports. The
 * constructors and the two setters set it through setElement, and decode sets it from the tag it
 * reads. An element decoded as the extension keeps its raw bytes, so an unknown alternative can be
 * written back by encode.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1Tag;

/**
 * Класс, описывающий информацию о контейнере
 */
public class ContainerInfo extends com.objsys.asn1j.runtime.Asn1Choice {
  // Types and constants 

  public static final byte _SELFSIGNINFO = 1;
  public static final byte _X509INFO = 2;
  public static final byte _EXTELEM1 = 3;    // Extension addition choice

  // Constructors 

  public ContainerInfo () {}

  /**
   * elemType should be one of the three byte constants, since encode rejects any other choiceID.
   */
  public ContainerInfo (byte elemType, com.objsys.asn1j.runtime.Asn1Type value) {
    this.setElement(elemType, value);
  }

  // Methods 

  public String getElemName ()
  {
    switch (choiceID) {
      case _SELFSIGNINFO:
         return "selfSignInfo";

      case _X509INFO:
         return "x509Info";

      case _EXTELEM1:
         return "...";

    }
    return "UNDEFINED";
  }


  public void set_selfSignInfo (com.objsys.asn1j.runtime.Asn1OctetString value)
  {
    this.setElement(_SELFSIGNINFO, value);
  }


  public void set_x509Info (com.objsys.asn1j.runtime.Asn1OctetString value)
  {
    this.setElement(_X509INFO, value);
  }


  public void decode (com.objsys.asn1j.runtime.Asn1BerDecodeBuffer buffer,
                      boolean explicit,
                      int tagLen)
    throws com.objsys.asn1j.runtime.Asn1Exception,
           java.io.IOException
  {
    Asn1Tag _tag1 = new Asn1Tag();
    // Marks the position before the tag so the fallback branch can rewind and hand the whole
    // element, tag included, to the open type.
    buffer.mark(8);
    int len = buffer.decodeTagAndLength(_tag1);

    // Class 128 with form 32 is a constructed context-specific tag, so [0] selects selfSignInfo;
    // the octet string inside carries its own universal tag, hence decode with explicit set to
    // true.
    if (_tag1.equals((short) 128, (short) 32, 0)) {
      this.setElement(_SELFSIGNINFO, new com.objsys.asn1j.runtime.Asn1OctetString());
      element.decode(buffer, true, len);
    }

    else if (_tag1.equals((short) 128, (short) 32, 1)) {
      this.setElement(_X509INFO, new com.objsys.asn1j.runtime.Asn1OctetString());
      element.decode(buffer, true, len);
    }

    else {
      buffer.reset();
      this.setElement(_EXTELEM1, new com.objsys.asn1j.runtime.Asn1OpenType());
      element.decode(buffer, true, 0);
    }


  }


  public int encode (com.objsys.asn1j.runtime.Asn1BerEncodeBuffer buffer, boolean explicit)
    throws com.objsys.asn1j.runtime.Asn1Exception
  {
    int bytesEncoded = 0;


    switch (choiceID) {

      case _SELFSIGNINFO:
        int _aal2 =
        ((com.objsys.asn1j.runtime.Asn1OctetString)element).encode(buffer, true);
        bytesEncoded += _aal2;
        // The buffer fills from the end backward, so the inner octet string goes in first and its
        // length, _aal2, becomes the length of the [0] wrapper written after it.
        bytesEncoded += buffer.encodeTagAndLength((short) 128, (short) 32, 0, _aal2);
        break;


      case _X509INFO:
        int _aal1 =
        ((com.objsys.asn1j.runtime.Asn1OctetString)element).encode(buffer, true);
        bytesEncoded += _aal1;
        bytesEncoded += buffer.encodeTagAndLength((short) 128, (short) 32, 1, _aal1);
        break;


      case _EXTELEM1:
        // No tag is added here, since the open type was decoded with its own tag included.
        bytesEncoded += ((com.objsys.asn1j.runtime.Asn1OpenType)element).encode(buffer, false);
        break;


      default:
        throw new com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException();
    }

    return bytesEncoded;
  }

}
