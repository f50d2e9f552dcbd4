package ru.ZalteVio.CAdES.signature;

import java.util.Collection;

import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.options.SignatureOptions;

/**
 * Клас для расширения подписи.
 */
public final class ExtendedSignature
    extends CAdESSignature
{

    /**
     * Создаёт подпись по содержимому массива байтов.
     *
     * @param signature Массив с содержимым подписи.
     * @param externalSign Не используется.
     * @param contentType Тип контента (вид подписи).
     *
     * @throws CAdESException Ошибка при обработке подписи.
     */
    public ExtendedSignature(byte[] signature, byte[] externalSign, Integer contentType)
        throws CAdESException
    {
        // The externalSign argument is never forwarded; the parent always receives null in its
        // place, so whatever the caller passes is ignored.
        super(signature, null, contentType);
    }

    /**
     * Добавляет метки времени к подписи.
     *
     * @param certs Список сертификатов.
     * @param crls Список списков отзыва.
     * @param SigTST Метка времени.
     * @param ArchTST Метка времени архива.
     * @param sigID Идентификатор подписи.
     *
     * @throws CAdESException Ошибка при добавлении метки к подписи.
     */
    @Override
    public final void addTimeStamps(Collection certs, Collection crls, TimeStampToken SigTST, TimeStampToken ArchTST,
        SignatureOptions sigID)
            throws CAdESException
    {
        // Only delegates to the parent; the override exists so the method can be marked final in
        // this final class.
        super.addTimeStamps(certs, crls, SigTST, ArchTST, sigID);
    }

}
