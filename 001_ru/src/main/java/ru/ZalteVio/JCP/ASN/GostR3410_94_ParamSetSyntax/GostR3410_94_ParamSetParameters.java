/*
 * Models a BER SEQUENCE of four required INTEGER components and an optional trailing algorithm
 * identifier, decoded and encoded through the asn1j buffers. Decode resets every field with init,
 * then matches the components one by one within the sequence length. The first integer goes
 * through GostR3410_94_ParamSetParameters_t, which accepts only 512 or 1024. Encode writes the
 * components in reverse into the backward-filling buffer and adds the SEQUENCE header last on
 * request.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_ParamSetSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class GostR3410_94_ParamSetParameters extends Asn1Type
{
	/**
	 * Its own class checks that it is 512 or 1024 on both decode and encode.
	 */
	public GostR3410_94_ParamSetParameters_t t;
	public Asn1Integer p;
	public Asn1Integer q;
	public Asn1Integer a;
	/**
	 * Optional: null means the component was absent on input and will be omitted on output.
	 */
	public AlgorithmIdentifier validationAlgorithm;
	
	public GostR3410_94_ParamSetParameters()
	{
	}
	
	public GostR3410_94_ParamSetParameters( GostR3410_94_ParamSetParameters_t t
                                          , Asn1Integer p
                                          , Asn1Integer q
                                          , Asn1Integer a
                                          , AlgorithmIdentifier validationAlgorithm )
	{
		this.t = t;
		this.p = p;
		this.q = q;
		this.a = a;
		this.validationAlgorithm = validationAlgorithm;
	}
	
	public GostR3410_94_ParamSetParameters( GostR3410_94_ParamSetParameters_t t
                                          , Asn1Integer p
                                          , Asn1Integer q
                                          , Asn1Integer a )
	{
		this.t = t;
		this.p = p;
		this.q = q;
		this.a = a;
	}
	
	/**
	 * t_value is wrapped in the restricted type, but its range is checked only on encode or
	 * decode, not here.
	 */
	public GostR3410_94_ParamSetParameters( long t_value
                                          , long p_value
                                          , long q_value
                                          , long a_value
                                          , AlgorithmIdentifier validationAlgorithm )
	{
		t = new GostR3410_94_ParamSetParameters_t( t_value );
		p = new Asn1Integer( p_value );
		q = new Asn1Integer( q_value );
		a = new Asn1Integer( a_value );
		this.validationAlgorithm = validationAlgorithm;
	}
	
	public GostR3410_94_ParamSetParameters( long t_value
                                          , long p_value
                                          , long q_value
                                          , long a_value )
	{
		t = new GostR3410_94_ParamSetParameters_t( t_value );
		p = new Asn1Integer( p_value );
		q = new Asn1Integer( q_value );
		a = new Asn1Integer( a_value );
	}
	
	/**
	 * Run at the start of decode so no field survives from an earlier value; in particular,
	 * validationAlgorithm stays null when the new input lacks it.
	 */
	public void init()
	{
		t = null;
		p = null;
		q = null;
		a = null;
		validationAlgorithm = null;
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		// If the flag is true, the SEQUENCE header is read here and its length bounds the
		// components; if false, elemLen already gives the content length.
		int len = elemIndefinite ? matchTag( decodeBuffer, Asn1Tag.SEQUENCE ) : elemLen;

		init();
		Asn1BerDecodeContext subCtx = new Asn1BerDecodeContext( decodeBuffer, len );
		IntHolder holder = new IntHolder();

		// 2 is the universal INTEGER tag, 16 the constructed SEQUENCE tag
		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			// Its decode throws Asn1ConsVioException after reading the integer if it is neither
			// 512 nor 1024.
			t = new GostR3410_94_ParamSetParameters_t();
			t.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			p = new Asn1Integer();
			p.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			q = new Asn1Integer();
			q.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			a = new Asn1Integer();
			a.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		// Form 32 marks a constructed encoding. The slot is optional, so a mismatch raises
		// nothing.
		if( subCtx.matchElemTag( ( short )0, ( short )32, 16, holder, false ) )
		{
			validationAlgorithm = new AlgorithmIdentifier();
			validationAlgorithm.decode( decodeBuffer, true, holder.value );
		}

		// A leftover INTEGER or SEQUENCE means the components are repeated or out of order. Five
		// integers in a row, for instance, fill t, p, q and a, fail the SEQUENCE match, and the
		// fifth raises Asn1SeqOrderException.
		if( !subCtx.expired() )
		{
			Asn1Tag tag6 = decodeBuffer.peekTag();

			if( tag6.equals( ( short )0, ( short )0, 2 ) || tag6.equals( ( short )0, ( short )32, 16 ) )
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

		// The buffer grows backwards, so components are written last-first. t, p, q and a must be
		// non-null, and t must still be 512 or 1024 or its encode throws.
		if( validationAlgorithm != null )
		{
			totalLen += validationAlgorithm.encode( encodeBuffer, true );
		}

		totalLen += a.encode( encodeBuffer, true );
		totalLen += q.encode( encodeBuffer, true );
		totalLen += p.encode( encodeBuffer, true );
		totalLen += t.encode( encodeBuffer, true );

		if( explicit )
		{
			// Prepending the header needs the content length summed above; explicit false returns
			// the content length alone.
			totalLen += encodeBuffer.encodeTagAndLength( Asn1Tag.SEQUENCE, totalLen );
		}

		return totalLen;
	}
}
