package ru.ZalteVio.JCP.Key;

/**
 * Ключ, хранящий спецификацию JCP.
 */
public interface SpecKey {

    KeyInterface getSpec();
}
