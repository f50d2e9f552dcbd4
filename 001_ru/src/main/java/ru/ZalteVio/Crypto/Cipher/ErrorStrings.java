package ru.ZalteVio.Crypto.Cipher;

/**
 * <p>Содержит набор констант, используемых для описания исключений,
 * выбрасываемых классами пакета</p>
 */
public interface ErrorStrings {
  /**
   * <p>Cipher не инициализирован на шифрование</p>
   */
  public static final String NOT_INIT_CRYPT = "NotInitCrypt";
  /**
   * <p>Cipher не инициализирован на cryptKey</p>
   */
  public static final String NOT_INIT_WRAP  = "NotInitWrap";
  /**
   * <p>Cipher не инициализирован на decryptKey</p>
   */
  public static final String NOT_INIT_UNWRAP  = "NotInitUnwrap";
  /**
   * <p>Недопустимый тип ключа</p>
   */
  public static final String INV_KEY      = "InvalidKeyType";
  /**
   * <p>Недопустимое значение параметра</p>
   */
  public static final String INV_PAR      = "InvPar";
  /**
   * <p>Ошибка при выполнении криптографической операции</p>
   */
  public static final String CRYPT_ERR      = "CryptErr";

  /**
   * <p>Не выставлен режим дополнения</p>
   */
  public static final String NO_MODE      = "NoMode";
  /**
   * <p>Не задан синхропосыл для расшифрования ключа</p>
   */
  public static final String NO_IV_UNWRAP   = "NoIVUnwrap";
  /**
   * <p>Не задан синхропосыл для расшифрования</p>
   */
  public static final String NO_IV_DECRYPT    = "NoIVDecrypt";
  /**
   * <p>Недопустимая длина шифруемого текста</p>
   */
  public static final String INV_TEXT_LEN = "InvTextLen";
  /**
   * <p>Данный режим не поддерживается</p>
   */
  public static final String NOT_MODE_SUP     = "ModeNotSupp";
  /**
   * <p>Данный режим дополнения не поддерживается</p>
   */
  public static final String BAD_PADDING    = "PaddingNotSupp";
  /**
   * <p>Ошибка при расшифровании ключа</p>
   */
  public static final String UNWRAP_ERROR   = "UnwrapErr";
  /**
   * Same kind of message keys as above, used for an invalid decrypt or encrypt mode and for a key
   * change error.
   */
  String STR_INV_DECRYPT_MODE = "InvDecryptMode";
  String STR_INV_ENCRYPT_MODE = "InvEncryptMode";
  String ERR_CHANGE = "ChangeKeyErr";
}
