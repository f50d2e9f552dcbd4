/*
 * An ASN.1 BIT STRING holding private-key attribute flags, where each constant below is a bit
 * position. Every constructor except the no-argument one hands its input straight to the
 * Asn1BitString base.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey;

import com.objsys.asn1j.runtime.Asn1BitString;
import com.objsys.asn1j.runtime.Asn1ValueParseException;

import java.util.BitSet;

public class GostPrivateKeyAttributes extends Asn1BitString
{
    public GostPrivateKeyAttributes () {
        // This starts with one empty byte, which has room for bit positions 0 to 7 and so covers
        // all five flags.
        value = new byte[1];
    }

    public GostPrivateKeyAttributes
    (int unusedBits, byte[] value) {
        super(unusedBits, value);
    }

    public GostPrivateKeyAttributes (boolean[] value) {
        super(value);
    }

    public GostPrivateKeyAttributes (String value)
    throws Asn1ValueParseException {
        super(value);
    }

    public GostPrivateKeyAttributes (BitSet value) {
        super(value);
    }

    /**
     * These are zero-based bit indexes into the string, and 4 is the highest one used.
     */
    static final public int pkaExportable   = 0;
    static final public int pkaUserProtect  = 1;
    static final public int pkaExchange     = 2;
    static final public int pkaEphemeral	= 3;
    static final public int pkaNonCachable  = 4;

}
