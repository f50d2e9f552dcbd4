package ru.ZalteVio.JCP.Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Спецификация закрытого ключа ГОСТ Р 34.10-2001.
 */
public interface PrivateKeyInterface extends KeyInterface {

    /** Открытый ключ этого закрытого ключа. */
    PublicKeyInterface generatePublic() throws InvalidKeyException;

    /** Запрещает экспорт (запись) ключа. */
    void setNotWriteAvailable();

    boolean isWriteAvailable();

    /** Значение закрытого ключа d. */
    BigInteger getValue();
}
