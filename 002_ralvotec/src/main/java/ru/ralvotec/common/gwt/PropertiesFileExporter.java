package ru.ralvotec.common.gwt;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Publishes properties to the GWT client as a JavaScript object that
 * {@code com.google.gwt.i18n.client.Dictionary} can read.
 */
public final class PropertiesFileExporter {

    private static final String VAR_PREFIX = "ssk_properties_";

    private PropertiesFileExporter() {
    }

    /**
     * Builds {@code var ssk_properties_<name> = {...};}. A property is exported when its name
     * starts with one of the include prefixes and with none of the exclude prefixes; dots in
     * names become underscores (the client looks keys up that way).
     */
    public static String asJsScript(String name, Properties properties, String[] excludes, String[] includes) {
        Map<String, String> exported = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (startsWithAny(key, includes) && !startsWithAny(key, excludes)) {
                exported.put(key.replace('.', '_'), properties.getProperty(key));
            }
        }
        // Gson escapes <, >, & and quotes, so the values cannot close the script element.
        return "var " + VAR_PREFIX + name + " = " + new Gson().toJson(exported) + ";";
    }

    private static boolean startsWithAny(String key, String[] prefixes) {
        if (prefixes != null) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
