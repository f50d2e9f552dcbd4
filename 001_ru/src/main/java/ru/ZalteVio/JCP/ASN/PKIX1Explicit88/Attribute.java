/*
 * Reads and writes a BER SEQUENCE of an attribute type identifier and a SET OF values; both are
 * required. After decoding, checkTC finds the type in the supported-attributes table. It then
 * replaces every raw value with an instance of the table's type, decoded from that value's bytes.
 * Encoding writes values before type because the buffer fills from the back.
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

public class Attribute extends Asn1Type {

	public Asn1ObjectIdentifier type;
	public Attribute_values values;

	public Attribute() {}

	public Attribute(Asn1ObjectIdentifier type, Attribute_values values) {
		this.type = type;
		this.values = values;
	}

	public Attribute(int[] id, Attribute_values values) {
		this.type = new Asn1ObjectIdentifier(id);
		this.values = values;
	}

	public void init() {
		type = null;
		values = null;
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

		// universal, constructed, SET OF (17)
		if (!context.matchElemTag((short) 0x00, (short) 0x20,
				17, lenHolder, false)) {
			throw new Asn1MissingRequiredException(buf);
		}

		values = new Attribute_values();
		values.decode(buf, true, lenHolder.value);

		// Once both components are read, a further identifier or SET OF tag means a repeated or
		// reordered component.
		if (!context.expired()) {
			Asn1Tag peekTag = buf.peekTag();
			if (peekTag.equals((short) 0x00, (short) 0x00,
					6)
					|| peekTag.equals((short) 0x00, (short) 0x20,
							17)) {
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

		// The values are written first so that, read front to back, the type precedes them.
		size += values.encode(buf, true);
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

		// element constraint
		if (decode) {
			try {
				// The new array is swapped in only after every element decodes, so a failure part
				// way leaves values.elements as it was. An empty set gives a zero-length array.
				Asn1Type[] array = new Asn1Type[values.elements.length];

				for (int i = 0; i < values.elements.length; i++) {
					Asn1BerDecodeBuffer buffer = new Asn1BerDecodeBuffer(
							((Asn1OpenType) values.elements[i]).value);
					// Each element gets its own fresh instance, built from the class of the
					// table's Type object.
					array[i] = (Asn1Type) matchClass.Type.getClass()
							.newInstance();
					array[i].decode(buffer, true, 0);
				}
				values.elements = array;

			} catch (Exception e) {
				e.printStackTrace();
				throw new Asn1Exception(
						"table constraint: element decode failed");
			}
		}
	}

}
