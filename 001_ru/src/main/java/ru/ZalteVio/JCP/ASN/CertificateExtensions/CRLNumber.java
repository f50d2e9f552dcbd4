/*
 * Defines an ASN.1 INTEGER that rejects negative values when it is decoded and again when it is
 * encoded.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Integer;

import java.io.IOException;

public class CRLNumber extends Asn1Integer {

    public CRLNumber() {}
    
    public CRLNumber(long value) {
        super(value);
    }

    public void decode(Asn1BerDecodeBuffer buffer, boolean implicit, int explicitLen)
            throws Asn1Exception, IOException {
        // The base decode sets value, so the check can only run after it.
        super.decode(buffer, implicit, explicitLen);

        // For example, -1 is rejected and 0 is accepted.
        if (value < 0){
            throw new Asn1ConsVioException("value", value);
        }
    }

    public int encode(Asn1BerEncodeBuffer buffer, boolean implicit)
            throws Asn1Exception {
        // Checking before the base encode keeps a rejected value out of the buffer.
        if (value < 0){
            throw new Asn1ConsVioException("value", value);
        }

        return super.encode(buffer, implicit);
    }
}
