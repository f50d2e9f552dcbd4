/*
 * Static helpers for big-endian 16-bit values stored in byte arrays, for the high and low 4 bits
 * of a byte, and for converting between bytes and uppercase hexadecimal text.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

/**
 * Various byte and string manipulations.
 */

public final class Order
{
  private Order()
  {
  }

  public final static short get(byte[] data, int offset)
  {
    // The low byte is masked with 0xFF so its sign extension cannot clear the high bits; bytes
    // 0xFF, 0xFE give (short) 0xFFFE, which is -2.
    return (short)(((short)data[offset] << 8) | (data[offset + 1] & 0xFF));
  }

  public final static void put(byte[] data, int offset, short value)
  {
    data[offset]        = (byte)(value >>> 8);
    data[offset + 1]    = (byte)(value & 0xFF);
  }

  public final static byte msb(short value)
  {
    return (byte)(value >>> 8);
  }

  public final static byte lsb(short value)
  {
    return (byte)(value & 0xFF);
  }

  public final static byte mdigit(byte value)
  {
    // Masking after the shift drops the sign extension of the promoted byte, so 0xAB gives 0x0A.
    return (byte)((value >>> 4) & 0x0F);
  }

  public final static byte ldigit(byte value)
  {
    return (byte)(value & 0x0F);
  }

  public final static char[] hex_digits =
  {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  public final static String toHexSequence(byte[] data)
  {
    StringBuffer sb = new StringBuffer(data.length << 1);

    for (int i = 0; i < data.length; i ++)
    {
      sb.append(hex_digits[mdigit(data[i])]);
      sb.append(hex_digits[ldigit(data[i])]);
    }
    return sb.toString();
  }

  public final static int digest(char c)
  {
    c = Character.toUpperCase(c);
    if (c >= '0' && c <= '9')
      return c - '0';
    if (c >= 'A' && c <= 'F')
      return c - 'A' + 10;
    return -1;
  }

  public final static byte[] toByteArray(String s)
  {
    int len = s.length();
    // Returns null for odd length or any non-hex character. "0aFF" gives bytes 0x0A and 0xFF,
    // because digest ignores case.
    if ((len & 1) != 0)
      return null;
    byte[] result = new byte[len >> 1];
    for (int i = 0; i < result.length; i++)
    {
      char c1 = s.charAt(i << 1);
      char c2 = s.charAt((i << 1) + 1);
      int d1 = digest(c1);
      int d2 = digest(c2);
      if (d1 < 0 || d2 < 0)
        return null;
      result[i] = (byte)((d1 << 4) | d2);
    }
    return result;
  }

}
