package ru.ZalteVio.JCP.Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;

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

    /**
     * Выработка ключа согласования (VKO ГОСТ Р 34.10-2001) с открытым ключом стороны и UKM.
     */
    SecretKeyInterface doDHPhase(PublicKeyInterface publicKey, byte[] ukm) throws KeyManagementException;
}
