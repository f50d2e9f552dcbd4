package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey;

import com.objsys.asn1j.runtime.Asn1OpenType;

/**
 * One password policy entry of a key container. No code reads its fields, so each entry is kept
 * as its whole encoding and written back unchanged.
 */
public class PasswordPolicy extends Asn1OpenType {

    public PasswordPolicy() {
        super();
    }

    public PasswordPolicy(byte[] encoding) {
        super(encoding);
    }
}
