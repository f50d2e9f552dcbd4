/*
 * Read-only access to string web-app properties by key, with typed boolean and int getters and
 * optional defaults for missing keys.
 */
package ru.ralvotec.common.gwt.client.rpc;

/**
 * Внешние свойства веб приложения(из html-страницы).
 *
 */
public interface ClientProperties
{
    
    String get(String key);

    String get(String key, String dvalue);

    boolean getAsBoolean(String key);

    boolean getAsBoolean(String key, boolean dvalue);

    int getAsInt(String key);

    int getAsInt(String key, int dvalue);
}
