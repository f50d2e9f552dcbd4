package ru.ralvotec.rest.gwt.client;

/**
 * Маркер исключений, передаваемых через REST
 */
public interface RestSerialazibleException {
}
