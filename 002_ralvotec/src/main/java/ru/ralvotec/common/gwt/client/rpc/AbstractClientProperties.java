/*
 * Answers typed lookups from a private string map; the getters without a default fall back to
 * null, false and 0.
 */
package ru.ralvotec.common.gwt.client.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Внешние свойства веб приложения(из html-страницы).
 *
 */
public abstract class AbstractClientProperties implements ClientProperties
{
    /** Свойства. */
    private Map<String, String> properties = new HashMap<String, String>();
    
    protected abstract void init();

    @Override
    public String get(String key)
    {
        return get(key, null);
    }

    @Override
    public String get(String key, String dvalue)
    {
        String val = properties.get(key);
        return val != null ? val : dvalue;
    }

    @Override
    public boolean getAsBoolean(String key)
    {
        return getAsBoolean(key, false);
    }

    @Override
    public boolean getAsBoolean(String key, boolean dvalue)
    {
        String val = properties.get(key);
        // Only the exact lowercase text true gives true, so "TRUE" or "1" give false; the default
        // applies only when the key is absent.
        return val != null ? "true".equals(val) : dvalue;
    }

    @Override
    public int getAsInt(String key)
    {
        return getAsInt(key, 0);
    }

    @Override
    public int getAsInt(String key, int dvalue)
    {
        String val = properties.get(key);
        // A value that is not a decimal int, e.g. "12a", makes Integer.parseInt throw
        // NumberFormatException instead of returning the default.
        return val != null ? Integer.parseInt(val) : dvalue;
    }
}
