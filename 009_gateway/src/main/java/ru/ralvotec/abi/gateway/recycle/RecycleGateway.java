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
     * @param sectionId идентификатор раздела.
     * @param recycleRecordId идентификатор записи в "Корзине".
     *
     * @return тип объекта.
     */
    RecycleMetadata getRecycleMetadata(String sectionId, String recycleRecordId);

    /**
     * Восстанавливает записи из "Корзины".
     *
     * @param sectionId  идентификатор раздела.
     * @param recordIds список id записей для восстановления.
     */
    void restoreRecords(String sectionId, List<String> recordIds);
}
