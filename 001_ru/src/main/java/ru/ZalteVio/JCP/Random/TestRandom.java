/*
 * Deterministic test generator that emits consecutive byte values from a one-byte seed, wrapping
 * at the byte range and refilling a twelve-byte block as it runs out.
 */
package ru.ZalteVio.JCP.Random;

public final class TestRandom extends SeedableRandom // заглушка для тестов
{ private static final int BLOCK_SIZE = 12;
  /**
   * Holds the next output bytes; index is the next one to hand out and equals BLOCK_SIZE when the
   * block is used up.
   */
  private final byte[] block = new byte[BLOCK_SIZE];
  private int index = 0;
  
  public TestRandom() 
  { reset((byte) 0); }

  /**
   * Only the low byte of another.nextInt() is used as the seed; a null or unready source leaves
   * the state unchanged.
   */
  public void setRandomSeed( RandomInterface another )
  { if (another != null && another.isReady() )
    { byte seed = (byte)another.nextInt();
      reset(seed);
    }
  }

  public void setRandomSeed( byte[] another )
  { if (another != null && another.length != 0 )
    { byte seed = another[0];
      reset(seed);
    }
  }

  public void makeRandom( byte[] message, int offset, int length )
  { for( int i = 0; i < length; i++ )
    { if( index == BLOCK_SIZE ) regenerate();
      message[ i + offset ] = block[ index++ ];
   }
  }
  
  private void regenerate()
  { int last = block[ index - 1 ] + 1;
  	index = 0;
    for( int i = 0; i < BLOCK_SIZE; i++ )
       block[i] = (byte) (last + i);
  }
  
  private void reset(byte seed) 														// reset counter
  { index = 0;
    for( int i = 0; i < BLOCK_SIZE; i++ )
     block[i] = (byte) (seed + i);
  }
  
  public boolean isReady() { return true; }

  public String toString()
  { return getClass().getName();
  }
}
