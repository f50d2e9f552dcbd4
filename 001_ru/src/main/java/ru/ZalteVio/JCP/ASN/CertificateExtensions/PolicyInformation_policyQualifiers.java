package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.LinkedList;

/**
 * SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo. Both decode and encode reject an empty list with
 * Asn1ConsVioException.
 */
public class PolicyInformation_policyQualifiers
  extends Asn1Type
{

    /*
     * Data elements
     */
    public PolicyQualifierInfo elements[];


    /*
     * Constructors
     */
    public PolicyInformation_policyQualifiers()
    {
        // elements stays null until it is set. encode reads elements.length, so elements must be
        // assigned before encoding.
        elements = null;
    }

    public PolicyInformation_policyQualifiers(
            int numElements)
    {
        // All slots start null, and each must be filled before encode, which calls encode on every
        // element.
        this.elements = new PolicyQualifierInfo[numElements];
    }

    public PolicyInformation_policyQualifiers(
            PolicyQualifierInfo[] elements)
    {
        // The given array is kept as is, not copied.
        this.elements = elements;
    }
    /**
     * Decode PolicyInformation_policyQualifiers from encoded ASN.1 data.
     *
     * @param b          ASN.1 BER/DER/PER decode buffer.
     * @param explicit   Whether or not the following field is invoked as 
     *                   untagged by an implicitly tagged super type.  If 
     *                   explicit is TRUE then the field is always encoded at the
     *                   beginning of "b".  If explicit is FALSE, then the 
     *                   field tag, if present, must be peeked.
     * @param implicitLen If explicit is TRUE is is always 0, otherwise it is set
     *                    to the implicit length of the containing type.
     * 
     * @exception  Asn1Exception
     * @exception  java.io.IOException
     */
    public void decode(Asn1BerDecodeBuffer b, boolean explicit, int implicitLen)
        throws Asn1Exception, IOException
    {
        int encodingLen = 0;			/* encoding byte length*/

        if (explicit)
            encodingLen = matchTag(b, Asn1Tag.SEQUENCE);
        else
            encodingLen = implicitLen;

        LinkedList tmpVector = new LinkedList();		/* temporary vector */
        // Bounds the loop to the encodingLen bytes of this sequence's contents.
        Asn1BerDecodeContext listContext = new Asn1BerDecodeContext(
            b, encodingLen);
        int i = 0;
        while (!listContext.expired()) {
            PolicyQualifierInfo val = new PolicyQualifierInfo();
            val.decode(b, true, i);
            tmpVector.add(val);
        }

        elements = new PolicyQualifierInfo[tmpVector.size()];
        tmpVector.toArray(elements);

        // The empty check runs only after elements has been replaced, so elements is left as a
        // zero-length array when this throws.
        if (elements.length < 1)
            throw new Asn1ConsVioException("elements.length", elements.length);
    }


    /**
     * Encode PolicyInformation_policyQualifiers.
     *
     * @param b          ASN.1 BER/DER encode buffer.
     * @param explicit   Whether or not the following field is invoked as 
     *                   untagged by an implicitly tagged super type.  If 
     *                   explicit is TRUE then the field is always encoded at the
     *                   of "b".  If explicit is FALSE, then the field tag is not encoded.
     * @returns encoded byte length.
     * @exception  Asn1Exception
     */
    public int encode(Asn1BerEncodeBuffer b, boolean explicit)
        throws Asn1Exception
    {
        int totalLen = 0;				/* total encoded data length*/

        if (elements.length < 1)
            throw new Asn1ConsVioException("elements.length", elements.length);

        // The BER encode buffer is filled from the end, so elements are written last to first and
        // the tag and length are added after the contents.
        for (int i = elements.length - 1; i >= 0; i--) {
            totalLen += elements[i].encode(b, true);
        }

        // With explicit false, only the content length is returned and the caller writes the tag.
        if (explicit)
          totalLen += b.encodeTagAndLength(Asn1Tag.SEQUENCE, totalLen);

        return totalLen;
    }

}
