package ru.ralvotec.abi.gateway.recycle;

import java.util.List;

import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;

/**
 * Сервис, предназначенный для удаления и восстановления записей.
 *
 */
public interface RecycleGateway {

    /**
     * Показывает тип объекта при нахождении в "Корзине".
     *
     * @param filter строка фильтра.
     * @param locale локаль пользователя.
     *
     * @return тип объекта.
     */
    RecycleMetadata getRecycleMetadata(String filter, String locale);

    /**
     * Восстанавливает записи из "Корзины".
     *
     * @param filter  строка фильтра.
     * @param uuidBId список id записей для восстановления.
     */
    void restoreRecords(String filter, List<String> uuidBId);
}
