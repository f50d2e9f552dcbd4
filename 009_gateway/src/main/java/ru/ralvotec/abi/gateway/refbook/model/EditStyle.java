package ru.ralvotec.abi.gateway.refbook.model;

/**
 * Дополнительные свойства поля в метаданных.
 *
 */
public enum EditStyle {

    /** Выбор значения из поля со списком, всплывающим при нажатии на кнопку. */
    comboBox,
    /** Выбор даты из поля со списком, всплывающим при нажатии на кнопку. */
    datePicker,
    
    stateBox,
    /** Выбор количества. */
    spinner,
    
    button,
    multiSelect,
    /** Без редактирования. */
    inputNotAllowed,
    /** Ввод с клавиатуры. */
    editing,
    /** Выбор цвета. */
    colorBox,
    expandedComboBox,
    password
}
