/*
 * Checks generated ASN.1 types of the container format against fixed encodings.
 * PinIVectorProperties must encode to the exact DER shown and decode back to the same values. A
 * SEQUENCE that lacks required fields must be refused. The ContainerInfo CHOICE must keep both the
 * alternative it was given and an alternative it doesn't know.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1OctetString;

import org.junit.jupiter.api.Test;

class PinIVectorPropertiesTest {

    @Test
    void encodesToDerAndDecodesBack() throws Exception {
        PinIVectorFlags flags = new PinIVectorFlags();
        flags.set(PinIVectorFlags.pifHashPrev, true);
        // Three integers plus a flag set whose only set bit is pifHashPrev. The decoder requires
        // all four fields, as the second test shows.
        PinIVectorProperties props = new PinIVectorProperties(3, 300, 2000, flags);

        Asn1BerEncodeBuffer enc = new Asn1BerEncodeBuffer();
        props.encode(enc, true);
        byte[] der = enc.getMsgCopy();
        // SEQUENCE { INTEGER 3, INTEGER 300, INTEGER 2000, BIT STRING '01'B }
        assertArrayEquals(new byte[] {0x30, 0x0F, 0x02, 0x01, 0x03, 0x02, 0x02, 0x01, 0x2C,
            0x02, 0x02, 0x07, (byte) 0xD0, 0x03, 0x02, 0x06, 0x40}, der);

        PinIVectorProperties back = new PinIVectorProperties();
        back.decode(new Asn1BerDecodeBuffer(der), true, 0);
        assertEquals(3, back.pinECNumber.value);
        assertEquals(300, back.pinPointNumber.value);
        assertEquals(2000, back.hashNIteration.value);
        assertTrue(back.flags.isSet(PinIVectorFlags.pifHashPrev));
        // The bit string must keep its length through the round trip, not only its set bit.
        assertEquals(2, back.flags.getLength());
    }

    @Test
    void missingFieldIsRefused() {
        // SEQUENCE { INTEGER 3, INTEGER 300 }: hashNIteration and flags are absent
        byte[] der = {0x30, 0x07, 0x02, 0x01, 0x03, 0x02, 0x02, 0x01, 0x2C};
        // The decoder refuses the short SEQUENCE outright instead of leaving the absent fields
        // unset.
        assertThrows(Asn1MissingRequiredException.class,
            () -> new PinIVectorProperties().decode(new Asn1BerDecodeBuffer(der), true, 0));
    }

    @Test
    void choiceKeepsOptionAndUnknownTag() throws Exception {
        ContainerInfo info = new ContainerInfo();
        // Choosing the alternative through its setter decides the context tag that encode writes.
        info.set_x509Info(new Asn1OctetString(new byte[] {1, 2, 3}));
        Asn1BerEncodeBuffer enc = new Asn1BerEncodeBuffer();
        info.encode(enc, true);
        byte[] der = enc.getMsgCopy();
        // [1] { OCTET STRING 010203 }
        assertArrayEquals(new byte[] {(byte) 0xA1, 0x05, 0x04, 0x03, 1, 2, 3}, der);

        ContainerInfo back = new ContainerInfo();
        back.decode(new Asn1BerDecodeBuffer(der), true, 0);
        assertEquals("x509Info", back.getElemName());
        assertArrayEquals(new byte[] {1, 2, 3}, ((Asn1OctetString) back.getElement()).value);

        // an alternative added later ([5]) is kept as raw bytes and written back unchanged
        byte[] later = {(byte) 0xA5, 0x03, 0x02, 0x01, 0x07};
        ContainerInfo ext = new ContainerInfo();
        ext.decode(new Asn1BerDecodeBuffer(later), true, 0);
        // An unknown tag is reported under the name "...", and its element is kept as raw bytes.
        assertEquals("...", ext.getElemName());
        Asn1BerEncodeBuffer enc2 = new Asn1BerEncodeBuffer();
        ext.encode(enc2, true);
        assertArrayEquals(later, enc2.getMsgCopy());
    }
}
