package ru.ralvotec.abi.gateway.refbook.model;

/**
 * Режим блокировки записи.
 */
public class LockStatus {

    /**
     * Режим блокировки записи.
     */
    public enum Record {
        /**
         * Незаблокирована.
         */
        unlocked,
        /**
         * Нельзя редактировать.
         */
        noEdit,
        /**
         * Нельзя удалить.
         */
        noDelete
    }

    /**
     * Режим блокировки значений с датой.
     */
    public enum RecordValue {
        /**
         * Незаблокирован.
         */
        unlocked,
        /**
         * Блокировка 1 уровня.
         */
        lock1,
        /**
         * Блокировка 2 уровня.
         */
        lock2,
        /**
         * Блокировка 3 уровня.
         */
        lock3,
        /**
         * Has no description of its own; like the other constants, it is referenced by name.
         */
        inherit
    }
}
