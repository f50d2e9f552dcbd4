/*
 * Describes a BER SEQUENCE of a key usage bit string, a validity period and a private key usage
 * period, all required and in that order. decode checks each tag before decoding the member and
 * stops with a missing-required error at the first mismatch. encode writes the members last to
 * first since the encode buffer grows backward. Every field must be set before encode, which calls
 * into each member without a null check.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.IntHolder;

import ru.ZalteVio.JCP.ASN.CertificateExtensions.KeyUsage;
import ru.ZalteVio.JCP.ASN.CertificateExtensions.PrivateKeyUsagePeriod;

/**
 * Класс, описывающий структуру информации о самоподписанном ключе
 */
public class SelfSignKeyInfo extends com.objsys.asn1j.runtime.Asn1Type {
  // Components
  public  KeyUsage keyUsage;
  public  ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Validity validity;
  public  PrivateKeyUsagePeriod keyUsagePeriod;

  // Constructors 

  public SelfSignKeyInfo (KeyUsage keyUsage, ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Validity validity, PrivateKeyUsagePeriod keyUsagePeriod) {
    this.keyUsage = keyUsage;
    this.validity = validity;
    this.keyUsagePeriod = keyUsagePeriod;
  }

  public SelfSignKeyInfo () {}

  // Methods 

  public void init ()
  {
    keyUsage = null;
    validity = null;
    keyUsagePeriod = null;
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

    if (_parent.matchElemTag((short) 0, (short) 0, 3, _bytesDecoded, false)) {
      keyUsage = new KeyUsage();
      keyUsage.decode(buffer, true, _bytesDecoded.value);

      // validity and keyUsagePeriod both carry the universal SEQUENCE tag, so the decoder can only
      // tell them apart by position; the first SEQUENCE after the bit string is always taken as
      // validity.
      if (_parent.matchElemTag((short) 0, (short) 32, 16, _bytesDecoded, false)) {
        validity = new ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Validity();
        validity.decode(buffer, true, _bytesDecoded.value);

        if (_parent.matchElemTag((short) 0, (short) 32, 16, _bytesDecoded, false)) {
          keyUsagePeriod = new PrivateKeyUsagePeriod();
          keyUsagePeriod.decode(buffer, true, _bytesDecoded.value);

          // A further BIT STRING or SEQUENCE after the three members is read as a repeated member
          // and rejected; any other trailing tag passes this check.
          if (!_parent.expired()) {
            _tag1 = buffer.peekTag();

            if (_tag1.equals((short) 0, (short) 0, 3) ||
                _tag1.equals((short) 0, (short) 32, 16)) {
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


  public int encode (com.objsys.asn1j.runtime.Asn1BerEncodeBuffer buffer, boolean explicit)
    throws com.objsys.asn1j.runtime.Asn1Exception
  {
    int bytesEncoded = 0;

    bytesEncoded += keyUsagePeriod.encode(buffer, true);
    bytesEncoded += validity.encode(buffer, true);
    bytesEncoded += keyUsage.encode(buffer, true);

    // When explicit is false the caller writes its own tag, so the returned count covers only the
    // three members' encodings.
    if (explicit) {
      bytesEncoded +=
        buffer.encodeTagAndLength(Asn1Tag.SEQUENCE, bytesEncoded);
    }

    return bytesEncoded;

  } // encode()

}
