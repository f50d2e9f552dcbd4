package ru.ralvotec.abi.gateway.server;

/**
 * Интерфейс управления сервером шлюза
 */
public interface GatewayServerManager {
    /**
     * Перезапустить сервер шлюза
     */
    void restart();

    /**
     * Получить статус работы сервера
     *
     * @return boolean
     */
    boolean isStarted();

}
