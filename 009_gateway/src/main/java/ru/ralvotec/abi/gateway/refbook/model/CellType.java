package ru.ralvotec.abi.gateway.refbook.model;

/**
 * Типы ячеек в описателях ({@link RefBookMetadata}).
 *
 */
public enum CellType {

    /** Целочисленной тип. */
    INT,
    /** Числовой. */
    FLOAT,
    /** Иконка. */
    ICON,
    /** Булево значение. */
    BOOLEAN, MONEY,
    /** Строка. */
    STRING,
    /** Дата. */
    DATE,
    /** Table and classificator. */
    REF_BOOK,
    /**
     * Has no description of its own; MONEY above is also undocumented. Changing the order of
     * constants changes their ordinal values.
     */
    OBJECT,

    /** Выпадающий список. */
    COMBO, 
    /** Множественный выбор. */
    MULTI
}
