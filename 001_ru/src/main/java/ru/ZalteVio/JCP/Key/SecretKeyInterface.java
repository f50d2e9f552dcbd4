package ru.ZalteVio.JCP.Key;

import java.security.InvalidKeyException;
import java.security.KeyManagementException;

import ru.ZalteVio.JCP.params.CryptParamsInterface;

/**
 * Спецификация секретного ключа ГОСТ 28147-89.
 * Режим <code>mode</code> задаётся флагами шифра: 0x1 - зашифрование, 0x2 - расшифрование,
 * 0x10 - простая замена, 0x20 - сцепление блоков, 0x40 - гаммирование.
 */
public interface SecretKeyInterface extends KeyInterface {

    /** Вектор инициализации (синхропосылка) ключа, два слова. */
    int[] getIV();

    /**
     * Преобразование одного блока (два слова) на месте.
     * В режиме гаммирования <code>feedback</code> - счётчик, блок складывается с гаммой;
     * при сцеплении - регистр обратной связи.
     */
    void encrypt(int mode, int[] block, int[] feedback, CryptParamsInterface params)
        throws InvalidKeyException;

    void decrypt(int mode, int[] block, int[] feedback, CryptParamsInterface params)
        throws InvalidKeyException;

    /** Зашифрование этого ключа на ключе <code>kek</code>. */
    byte[] wrap(SecretKeyInterface kek, int[] iv, CryptParamsInterface params, boolean proExport)
        throws InvalidKeyException;

    /** Расшифрование зашифрованного на этом ключе ключа. */
    SecretKeyInterface unwrap(byte[] wrapped, int[] iv, CryptParamsInterface params, boolean proExport)
        throws KeyManagementException;

    /** Преобразование ключа (после каждых 1024 байт). */
    void changeKey() throws InvalidKeyException;

    /** Затирание ключа. */
    void clear();
}
