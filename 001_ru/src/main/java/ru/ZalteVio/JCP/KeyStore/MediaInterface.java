package ru.ZalteVio.JCP.KeyStore;

/**
 * Носитель ключевых контейнеров (служба карты, захватываемая считывателем).
 */
public interface MediaInterface {
}
