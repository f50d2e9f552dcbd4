/*
 * Names the cipher modes, paddings and export formats as strings and as int bit flags. The flags
 * use separate bits so that one int can hold a direction, a cipher mode, a padding and an export
 * format together.
 */
package ru.ZalteVio.Crypto.Cipher;

/**
 * <p>Содержит набор констант, используемых классами пакета</p>
 */
public interface Consts {
  /**
   * <p>Константы режима шифрования</p>
   */

  /**
   * <p>Режим простой замены</p>
   */
  public static final String  STR_ECB_MODE        = "ECB";

  /**
   * <p>Режим сцепления блоков шифра</p>
   */
  public static final String  STR_CBC_MODE        = "CBC";

  /**
   * <p>Режим гаммирования</p>
   */
  public static final String  STR_CNT_MODE      = "CNT";

  /**
   * <p>Режим обратной связи по шифртексту</p>
   */
  public static final String  STR_CFB_MODE      = "CFB";
  /**
   * <p>Константы режима дополнения</p>
   */
  /**
   * <p>Без дополнения</p>
   */
  public static final String  STR_NO_PADDING  = "No_Padding";
  /**
   * Two spellings each of "no padding" and PKCS#5 padding are kept, so either form can be matched.
   */
  public static final String  STR_NOPADDING     = "NoPadding";
  public static final String  STR_PKCS5_PADDING = "PKCS5_PADDING";
  public static final String  STR_PKCS5PADDING  = "PKCS5Padding";
  public static final String  STR_ISO_PADDING   = "ISO10126Padding";
  public static final String  STR_ANSI_PADDING  = "ANSIX923Padding";
  public static final String  STR_ZERO_PADDING  = "ZERO_PADDING";
  public static final String  STR_RANDOM_PADDING  = "RANDOM_PADDING";
  public static final String  STR_PRO_EXPORT  = "PRO_EXPORT";
  public static final String  STR_SIMPLE_EXPORT = "SIMPLE_EXPORT";
  /**
   * Zero sets no flag bit, so it means no operation has been chosen.
   */
  public static final int   MODE_NO         = 0;
  public static final int   MODE_ENCRYPT      = 1;
  public static final int   MODE_DECRYPT      = 2;
  public static final int   MODE_UNWRAP       = 4;
  public static final int   MODE_WRAP       = 8;
  /**
   * The value 3 is MODE_ENCRYPT | MODE_DECRYPT, so a test against it passes for either direction.
   */
  public static final int   CRYPT_DIRECTION   = 3;
  /**
   * 243 is 128+64+32+16+2+1. ANDing with it keeps the direction bits and the four cipher-mode bits
   * and clears MODE_UNWRAP (4) and MODE_WRAP (8).
   */
  public static final int   MODE_CRYPT_MASK   = 243;  //  0b1111_0011
  /**
   * The cipher-mode flags take bits 16 through 128.
   */
  public static final int   MODE_ECB        = 16;
  public static final int   MODE_CBC        = 32;
  public static final int   MODE_CNT        = 64;
  public static final int   MODE_CFB        = 128;
  /**
   * The padding flags take bits 256 through 1024, above every cipher-mode bit.
   */
  public static final int   MODE_PKCS5_PADDING = 256;
  public static final int   MODE_ZERO_PADDING = 512;
  public static final int   MODE_RANDOM_PADDING = 1024;
  /**
   * The export formats take the two highest bits, 2048 and 4096.
   */
  public static final int   MODE_PRO_EXPORT   = 2048;
  public static final int   MODE_SIMPLE_EXPORT  = 4096;
}
