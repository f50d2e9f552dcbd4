package ru.ralvotec.abi.modules.stimate.common;

/**
 * Расширения для общего модуля и общих сервисов
 * stimate.common extension points
 */
public final class StimateCommonExtensionPoints {

    /**
     * Получение клиентских настроек
     * client configuration consumer
     */
    public static final String CLIENT_CONFIG_CONSUMER = "stimate.common.clientConfigConsumer";

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private StimateCommonExtensionPoints() {}
}
