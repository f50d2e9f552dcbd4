/*
 * Models a signer identifier as an ASN.1 CHOICE between an IssuerAndSerialNumber, which is a
 * SEQUENCE, and a SubjectKeyIdentifier under context tag [0]. The decode method picks the
 * alternative from the first tag it reads. The encode method writes whichever alternative choiceID
 * selects, and fails if neither has been set.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.CertificateExtensions.SubjectKeyIdentifier;

public class SignerIdentifier extends Asn1Choice
{
  /**
   * These two values are the choiceID codes that getElemName, both setters, decode and encode
   * switch on, so they must stay in step with those literals.
   */
  public static final byte _ISSUERANDSERIALNUMBER = 1;
  public static final byte _SUBJECTKEYIDENTIFIER = 2;

  public SignerIdentifier()
  {
  }

  public SignerIdentifier(byte choiceID, Asn1Type element)
  {
    setElement(choiceID, element);
  }

  public String getElemName()
  {
    String str;
    switch (this.choiceID)
    {
    case 1:
      str = "issuerAndSerialNumber";
      break;
    case 2:
      str = "subjectKeyIdentifier";
      break;
    default:
      str = "UNDEFINED";
    }
    return str;
  }

  public void set_issuerAndSerialNumber(IssuerAndSerialNumber value)
  {
    setElement((byte) 1, value);
  }

  public void set_subjectKeyIdentifier(SubjectKeyIdentifier value)
  {
    setElement((byte) 2, value);
  }

  public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
    throws Asn1Exception, IOException
  {
    Asn1Tag tag = new Asn1Tag();
    // Marking first lets reset rewind over the tag. The SEQUENCE alternative is decoded with
    // explicit true, so it has to read its own tag again.
    buffer.mark(8);
    int length = buffer.decodeTagAndLength(tag);
    if (tag.equals((short) 0, (short) 32, 16))
    {
      buffer.reset();
      setElement((byte) 1, new IssuerAndSerialNumber());
      this.element.decode(buffer, true, length);
    }
    else if (tag.equals((short) 128, (short) 0, 0))
    {
      // The context-specific primitive tag [0] has already been consumed here, so the content is
      // decoded implicitly using the length just read.
      setElement((byte) 2, new SubjectKeyIdentifier());
      this.element.decode(buffer, false, length);
    }
    else
    {
      throw new Asn1InvalidChoiceOptionException(buffer, tag);
    }
  }

  public int encode(Asn1BerEncodeBuffer buffer, boolean explicit)
    throws Asn1Exception
  {
    int len;
    switch (this.choiceID)
    {
    case 1:
      len = ((IssuerAndSerialNumber) getElement()).encode(buffer, true);
      break;
    case 2:
      len = ((SubjectKeyIdentifier) getElement()).encode(buffer, false);
      // The tag is written after the content because its length field needs len. The returned
      // value counts the tag, length and content octets.
      len += buffer.encodeTagAndLength((short) 128, (short) 0, 0, len);
      break;
    default:
      throw new Asn1InvalidChoiceOptionException();
    }
    return len;
  }
}
