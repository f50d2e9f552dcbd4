package ru.ZalteVio.CAdES.timestamp2;

import java.util.Collection;

import ru.ZalteVio.CAdES.evidence.EvidenceBase;

/**
 * Базовый класс для проверки и обогащения штампов времени (timestamp).
 */
public abstract class TimestampBase extends EvidenceBase{
    /**
     * URL сервиса TSA.
     */
    protected String tsaUrl = null;

    /**
     * Создание экземпляра класса.
     * @param provider название провайдера.
     * @param digestAlgorithm название алгоритма хэширования.
     * @param additionalCerts дополнительные сертификаты, которые будут добавлены в цепочку сертификатов.
     * @param tsaUrl URL сервера штампов времени
     */
    public TimestampBase(String provider, String digestAlgorithm, Collection additionalCerts, String tsaUrl) {
        // конструктор предка вызывается без двух средних параметров,
        // провайдер и алгоритм затем запоминаются явно.
        super(provider, digestAlgorithm, null, null, additionalCerts);
        // The parent receives the provider and algorithm, but they are assigned again here so
        // subclasses can rely on these fields regardless of what the parent stores.
        this.provider = provider;
        this.digestAlgorithm = digestAlgorithm;
        // May be null; it is passed as is to the TSA client and the attribute builder.
        this.tsaUrl = tsaUrl;
    }
}
