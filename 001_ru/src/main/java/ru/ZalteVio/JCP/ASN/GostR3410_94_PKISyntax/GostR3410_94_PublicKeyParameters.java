/*
 * Models a BER SEQUENCE of two required object identifiers followed by an optional parameter set.
 * Decoding clears all fields through init, then reads the components strictly in order within the
 * sequence length, failing when a required one is missing or an extra identifier follows. Encoding
 * writes the components in reverse, skips the optional one when null, and adds the SEQUENCE header
 * last on request.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;

public class GostR3410_94_PublicKeyParameters extends Asn1Type
{
	public Asn1ObjectIdentifier publicKeyParamSet;
	public Asn1ObjectIdentifier digestParamSet;
	/**
	 * Optional: it stays null when the input has no third identifier, and it is then left out of
	 * the encoding.
	 */
	public Gost28147_89_ParamSet encryptionParamSet;
	
	public GostR3410_94_PublicKeyParameters()
	{
	}
	
	public GostR3410_94_PublicKeyParameters( Asn1ObjectIdentifier publicKeyParamSet
                                           , Asn1ObjectIdentifier digestParamSet
                                           , Gost28147_89_ParamSet encryptionParamSet )
	{
		this.publicKeyParamSet = publicKeyParamSet;
		this.digestParamSet = digestParamSet;
		this.encryptionParamSet = encryptionParamSet;
	}
	
	public GostR3410_94_PublicKeyParameters( Asn1ObjectIdentifier publicKeyParamSet
                                           , Asn1ObjectIdentifier digestParamSet )
	{
		this.publicKeyParamSet = publicKeyParamSet;
		this.digestParamSet = digestParamSet;
	}
	
	public GostR3410_94_PublicKeyParameters( int[] publicKeyParamSet_value
                                           , int[] digestParamSet_value
                                           , int[] encryptionParamSet_value )
	{
		publicKeyParamSet = new Asn1ObjectIdentifier( publicKeyParamSet_value );
		digestParamSet = new Asn1ObjectIdentifier( digestParamSet_value );
		encryptionParamSet = new Gost28147_89_ParamSet( encryptionParamSet_value );
	}
	
	public GostR3410_94_PublicKeyParameters( int[] publicKeyParamSet_value
                                           , int[] digestParamSet_value )
	{
		publicKeyParamSet = new Asn1ObjectIdentifier( publicKeyParamSet_value );
		digestParamSet = new Asn1ObjectIdentifier( digestParamSet_value );
	}
	
	/**
	 * Run at the start of decode so a reused instance keeps nothing from an earlier value. An
	 * encryptionParamSet decoded before becomes null if the next input lacks it.
	 */
	public void init()
	{
		publicKeyParamSet = null;
		digestParamSet = null;
		encryptionParamSet = null;
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		// When the flag is true, the SEQUENCE tag and length are read here and that length bounds
		// the components; otherwise elemLen is the content length already known to the caller.
		int len = elemIndefinite ? matchTag( decodeBuffer, Asn1Tag.SEQUENCE ) : elemLen;

		init();
		Asn1BerDecodeContext subCtx = new Asn1BerDecodeContext( decodeBuffer, len );
		IntHolder holder = new IntHolder();

		// 6 is the universal OBJECT IDENTIFIER tag
		if( subCtx.matchElemTag( ( short )0, ( short )0, 6, holder, false ) )
		{
			publicKeyParamSet = new Asn1ObjectIdentifier();
			publicKeyParamSet.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		if( subCtx.matchElemTag( ( short )0, ( short )0, 6, holder, false ) )
		{
			digestParamSet = new Asn1ObjectIdentifier();
			digestParamSet.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		// There is no else branch, because a missing third identifier is allowed.
		if( subCtx.matchElemTag( ( short )0, ( short )0, 6, holder, false ) )
		{
			encryptionParamSet = new Gost28147_89_ParamSet();
			encryptionParamSet.decode( decodeBuffer, true, holder.value );
		}

		// Past the optional slot, another element with the OBJECT IDENTIFIER tag is out of place.
		// For example, four identifiers in a row fill the three fields, and the fourth raises
		// Asn1SeqOrderException.
		if( !subCtx.expired() )
		{
			Asn1Tag tag4 = decodeBuffer.peekTag();

			if( tag4.equals( ( short )0, ( short )0, 6 ) )
			{
				throw new Asn1SeqOrderException();
			}
		}
	}
	
	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		int totalLen = 0;

		// The encode buffer fills from its end backwards, so components go in last-first. The two
		// required identifiers must be non-null by this point.
		if( encryptionParamSet != null )
		{
			totalLen += encryptionParamSet.encode( encodeBuffer, true );
		}

		totalLen += digestParamSet.encode( encodeBuffer, true );
		totalLen += publicKeyParamSet.encode( encodeBuffer, true );

		if( explicit )
		{
			// The header is prepended after the content because its length field needs totalLen;
			// with explicit false the caller gets only the content length.
			totalLen += encodeBuffer.encodeTagAndLength( Asn1Tag.SEQUENCE, totalLen );
		}

		return totalLen;
	}
}
