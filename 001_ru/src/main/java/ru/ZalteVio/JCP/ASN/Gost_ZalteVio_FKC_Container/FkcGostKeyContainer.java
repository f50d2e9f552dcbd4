/*
 * Models a signed structure as a BER SEQUENCE of three required parts in fixed order: the
 * to-be-signed container, the signature algorithm identifier and the signature bit string. decode
 * reads them in that order and fails as soon as one is missing. encode writes them in reverse
 * because the encode buffer is filled from the end. All three fields must be non-null before
 * encode, since it calls encode on each without checks.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.IntHolder;

/**
 * Класс, описывающий подписанный ключевой контейнер
 */
public class FkcGostKeyContainer extends com.objsys.asn1j.runtime.Asn1Type {
  // Components

  public  TBSFkcGostKeyContainer tbsFkcGostKeyContainer;
  public  ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier signatureAlgorithm;
  public  com.objsys.asn1j.runtime.Asn1BitString signature;

  // Constructors 

  public FkcGostKeyContainer () {}

  public FkcGostKeyContainer (TBSFkcGostKeyContainer tbsFkcGostKeyContainer, ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier signatureAlgorithm, com.objsys.asn1j.runtime.Asn1BitString signature) {
    this.tbsFkcGostKeyContainer = tbsFkcGostKeyContainer;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signature = signature;
  }

  // Methods 

  public void init ()
  {
    tbsFkcGostKeyContainer = null;
    signatureAlgorithm = null;
    signature = null;
  }


  public void decode (com.objsys.asn1j.runtime.Asn1BerDecodeBuffer buffer,
                      boolean explicit,
                      int tagLen)
    throws com.objsys.asn1j.runtime.Asn1Exception,
           java.io.IOException
  {
    // With explicit false the caller has already consumed the SEQUENCE header and passes its
    // content length in tagLen.
    if (explicit) {
      tagLen = matchTag(buffer, Asn1Tag.SEQUENCE);
    }

    Asn1Tag _tag1;

    // Clearing the fields first means no member from an earlier decode survives into this one,
    // even if this decode fails partway.
    this.init();
    Asn1BerDecodeContext _parent = new Asn1BerDecodeContext(buffer, tagLen);
    IntHolder _bytesDecoded = new IntHolder();

    if (_parent.matchElemTag((short) 0, (short) 32, 16, _bytesDecoded, false)) {
      tbsFkcGostKeyContainer = new TBSFkcGostKeyContainer();
      tbsFkcGostKeyContainer.decode(buffer, true, _bytesDecoded.value);

      if (_parent.matchElemTag((short) 0, (short) 32, 16, _bytesDecoded, false)) {
        signatureAlgorithm = new ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier();
        signatureAlgorithm.decode(buffer, true, _bytesDecoded.value);

        if (_parent.matchElemTag((short) 0, (short) 0, 3, _bytesDecoded, false)) {
          signature = new com.objsys.asn1j.runtime.Asn1BitString();
          signature.decode(buffer, true, _bytesDecoded.value);

          // Content left after the signature is allowed unless its next tag is a SEQUENCE or BIT
          // STRING, which would be a repeated or misplaced member and raises a sequence-order
          // error.
          if (!_parent.expired()) {
            _tag1 = buffer.peekTag();

            if (_tag1.equals((short) 0, (short) 32, 16) ||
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

    else {
      throw new com.objsys.asn1j.runtime.Asn1MissingRequiredException(buffer);
    }


  }


  public int encode (com.objsys.asn1j.runtime.Asn1BerEncodeBuffer buffer, boolean explicit)
    throws com.objsys.asn1j.runtime.Asn1Exception
  {
    int bytesEncoded = 0;

    bytesEncoded += signature.encode(buffer, true);
    bytesEncoded += signatureAlgorithm.encode(buffer, true);
    bytesEncoded += tbsFkcGostKeyContainer.encode(buffer, true);

    // Example: if the three members total 300 bytes, the SEQUENCE header adds one tag byte and
    // three length bytes, so 304 is returned.
    if (explicit) {
      bytesEncoded +=
        buffer.encodeTagAndLength(Asn1Tag.SEQUENCE, bytesEncoded);
    }

    return bytesEncoded;

  } // encode()

}
