/*
 * Reads and writes a BER SEQUENCE that holds an object identifier followed by an optional
 * parameters element. Decoding first keeps any parameters as raw open-type bytes. checkTC then
 * looks the identifier up in the supported-algorithms table and re-decodes those bytes into the
 * type that the table entry gives. Encoding writes the components last to first and adds the
 * SEQUENCE header after its content.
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

public class AlgorithmIdentifier extends Asn1Type {

	public Asn1ObjectIdentifier algorithm;
	/**
	 * Holds an Asn1OpenType right after decoding, and checkTC may replace it with a concrete type;
	 * it stays null when the sequence ends after the identifier.
	 */
	public Asn1Type parameters;
	
	public AlgorithmIdentifier() {}

	public AlgorithmIdentifier(Asn1ObjectIdentifier algorithm,
		Asn1OpenType parameters)
	{
		this.algorithm = algorithm;
		this.parameters = parameters;
	}
	public AlgorithmIdentifier(Asn1ObjectIdentifier algorithm) {
		this.algorithm = algorithm;
	}

	public AlgorithmIdentifier(int[] id, Asn1Type parameters) {
		this.algorithm = new Asn1ObjectIdentifier(id);
		this.parameters = parameters;
	}

	public AlgorithmIdentifier(int[] id) {
		this.algorithm = new Asn1ObjectIdentifier(id);
	}

	public void init() {
		algorithm = null;
		parameters = null;
	}

	@Override
	public void decode(Asn1BerDecodeBuffer buf, boolean implicit, int explLen)
		throws Asn1Exception, IOException
	{

		int size;
		if (implicit) {
			size = matchTag(buf, Asn1Tag.SEQUENCE);
		} else {
			size = explLen;
		}

		// Clears results left by an earlier decode, so an absent parameters element leaves null
		// rather than stale data.
		init();

		Asn1BerDecodeContext context =
			new Asn1BerDecodeContext(buf, size);

		IntHolder lenHolder = new IntHolder();

		// universal, primitive, OBJECT IDENTIFIER (6)
		if (!context.matchElemTag((short)0x0, (short)0x00,
			6, lenHolder, false))
		{
			throw new Asn1MissingRequiredException(buf);
		}

		algorithm = new Asn1ObjectIdentifier();

		algorithm.decode(buf, true, lenHolder.value);

		// Any bytes left in the sequence after the identifier are read as parameters, whatever
		// their tag.
		if (!context.expired()) {
			parameters = new Asn1OpenType();
			parameters.decode(buf, true, 0);
		}

		// A second identifier after the parameters means the elements are out of order.
		if (!context.expired()){
			Asn1Tag peekTag = buf.peekTag();
			if (peekTag.equals((short)0x0, (short)0x00,
				6))
			{
				throw new Asn1SeqOrderException();
			}
		}
		
		checkTC(true);
	}

	@Override
	public int encode(Asn1BerEncodeBuffer buf, boolean implicit)
		throws Asn1Exception
	{

		int size = 0;
		
		checkTC(false);

		// Parameters go in before the identifier because the buffer fills from the back; the
		// header written last therefore lands in front.
		if (parameters != null) {
			size += parameters.encode(buf, true);
		}

		size += algorithm.encode(buf, true);

		if (implicit) {
			size += buf.encodeTagAndLength(Asn1Tag.SEQUENCE, size);
		}

		return size;
	}

	public void checkTC(boolean decode) throws Asn1Exception {
		ALGORITHM_ID matchClass = null;

		for (int i = 0; i < _PKIX1Explicit88Values.SupportedAlgorithms.length; i++)
		{
			if (_PKIX1Explicit88Values.SupportedAlgorithms[i].id.equals(algorithm))
			{
				matchClass = _PKIX1Explicit88Values.SupportedAlgorithms[i];
				break;
			}
		}

        // Extensible
    	if (null == matchClass)
		return;

		// parameters constraint
		if (decode && parameters != null && matchClass.Type != null) {
			try {
				Asn1BerDecodeBuffer buffer =
					new Asn1BerDecodeBuffer(((Asn1OpenType)parameters).value);

				// Calling newInstance on the class of the table's Type object makes a fresh
				// object, so the table entry itself is not decoded into.
				parameters =
					(Asn1Type)matchClass.Type.getClass().newInstance();
				parameters.decode(buffer, true, 0);

			} catch (Exception e) {
				e.printStackTrace();
				throw new Asn1Exception("table constraint: parameters decode failed");
			}
		}
	}

}
