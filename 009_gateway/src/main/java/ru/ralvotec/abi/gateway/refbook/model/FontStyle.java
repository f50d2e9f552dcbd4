package ru.ralvotec.abi.gateway.refbook.model;

/**
 * Стиль шрифта.
 *
 */
public enum FontStyle {

    /** Жирный. */
    BOLD,
    /** Курсивный. */
    ITALIC,
    /** Подчеркнутый. */
    UNDERLINE,
    /** Зачеркнутый. */
    STRIKE
}
