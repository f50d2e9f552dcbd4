/*
 * Reads and writes a BER SEQUENCE of a type identifier and exactly one value of any tag. After
 * decoding, checkTC looks the type up in the supported-attributes table and re-decodes the raw
 * value into the table's type. Encoding writes the value first and the type second because the
 * buffer fills from the back, then adds the SEQUENCE header when implicit.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

public class AttributeTypeAndValue extends Asn1Type {

	public Asn1ObjectIdentifier type;
	/**
	 * Holds an Asn1OpenType right after decoding, and checkTC may replace it with a concrete type.
	 */
	public Asn1Type value;

	public AttributeTypeAndValue() {}

	public AttributeTypeAndValue(Asn1ObjectIdentifier type, Asn1OpenType value) {
		this.type = type;
		this.value = value;
	}

	public AttributeTypeAndValue(int[] id, Asn1Type value) {
		this.type = new Asn1ObjectIdentifier(id);
		this.value = value;
	}

	public void init() {
		type = null;
		value = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean implicit, int explLen)
			throws Asn1Exception, IOException {

		int size;
		if (implicit) {
			size = matchTag(buf, Asn1Tag.SEQUENCE);
		} else {
			size = explLen;
		}

		init();

		Asn1BerDecodeContext context = new Asn1BerDecodeContext(buf, size);

		IntHolder lenHolder = new IntHolder();

		// universal, primitive, OBJECT IDENTIFIER (6)
		if (!context.matchElemTag((short) 0x00, (short) 0x00,
				6, lenHolder, false)) {
			throw new Asn1MissingRequiredException(buf);
		}

		type = new Asn1ObjectIdentifier();
		type.decode(buf, true, lenHolder.value);

		// Unlike parameters in AlgorithmIdentifier, the value is required; a sequence that ends
		// right after the type raises a missing-required error.
		if (!context.expired()) {
			value = new Asn1OpenType();
			value.decode(buf, true, 0);
		} else {
			throw new Asn1MissingRequiredException(buf);
		}

		// A second identifier after the value means the components are out of order.
		if (!context.expired()) {
			Asn1Tag peekTag = buf.peekTag();
			if (peekTag.equals((short) 0x00, (short) 0x00,
					6)) {
				throw new Asn1SeqOrderException();
			}
		}

		checkTC(true);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean implicit)
			throws Asn1Exception {

		int size = 0;

		checkTC(false);

		// The value is encoded before the type so that, read front to back, the type comes first.
		size += value.encode(buf, true);
		size += type.encode(buf, true);

		if (implicit) {
			size += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, size);
		}

		return size;
	}

	public void checkTC(boolean decode) throws Asn1Exception {
		ATTRIBUTE_CLASS matchClass = null;

		for (int i = 0; i < _PKIX1Explicit88Values.SupportedAttributes.length; i++) {
			if (_PKIX1Explicit88Values.SupportedAttributes[i].id.equals(type)) {
				matchClass = _PKIX1Explicit88Values.SupportedAttributes[i];
				break;
			}
		}

		// Extensible
		if (null == matchClass)
			return;

		// value constraint
		if (decode) {
			try {
				// The cast relies on value still holding the open type set by decode, which is why
				// this branch runs only when decode is true.
				Asn1BerDecodeBuffer buffer = new Asn1BerDecodeBuffer(
						((Asn1OpenType) value).value);

				value = (Asn1Type) matchClass.Type.getClass().newInstance();
				value.decode(buffer, true, 0);

			} catch (Exception e) {
				e.printStackTrace();
				// Every failure, including a bad cast or a failed inner decode, is reported under
				// this one message.
				throw new Asn1Exception("table constraint: value decode failed");
			}
		}
	}

}
