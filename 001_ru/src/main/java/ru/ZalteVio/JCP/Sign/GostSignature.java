/*
 * Holds a GOST signature as two big integers, r and s, of eight ints each. encode writes r into
 * bytes 0..31 and s into bytes 32..63 of a 64-byte array. decode reads the two values back from a
 * byte array.
 */
package ru.ZalteVio.JCP.Sign;

import ru.ZalteVio.JCP.math.BigIntr;
import ru.ZalteVio.JCP.tools.Array;

public class GostSignature implements SignValue
{
public static final int SIGNATURE_LENGTH = 16; // длина подписи (r и s) в словах
public BigIntr r = null;
public BigIntr s = null;

public GostSignature()
  {
    // Both values start at zero with eight words, so encode works before any signature is set.
    r = new BigIntr( BigIntr.ZERO, 8 );
    s = new BigIntr( BigIntr.ZERO, 8 );
  }

public GostSignature( int[] sign )
  { int[] rb, sb;
  	  rb = new int[8];
      sb = new int[8];
      Array.separate( sign, rb, sb, 8 );

    r = new BigIntr( rb );
    s = new BigIntr( sb );
  }

public GostSignature( byte[] sign ){ decode( sign );	}

public byte[] encode()
  { byte[] sigValue = new byte[64];
    // Exactly 32 bytes are copied from each value, so toByteArray must return at least 32 bytes or
    // arraycopy throws.
    System.arraycopy( r.toByteArray(), 0, sigValue, 0, 32 ); 
    System.arraycopy( s.toByteArray(), 0, sigValue, 32,32 );
    return sigValue;
  }

public void decode( byte[] sign )
  { Array.invByteOrder( sign );
    int[] iMas = Array.toIntArray( sign );
    int[] tmpMas = new int[8];

      // Words 0..7 of the converted array become r and words 8..15 become s, so iMas needs at
      // least 16 elements.
      System.arraycopy( iMas, 0, tmpMas, 0, 8 );
      r = new BigIntr( tmpMas );

      System.arraycopy( iMas, 8, tmpMas, 0, 8 );
      s = new BigIntr( tmpMas );
  }
}
