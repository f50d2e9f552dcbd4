package ru.ZalteVio.JCP.KeyStore;

import ru.ZalteVio.JCP.pref.ConfigurationException;
import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Asks the user to allow work with a key container. The handler class is chosen in the JCP
 * system preferences.
 */
public abstract class ConfirmHandler {

    private static final String PREF_KEY = "ConfirmHandler_class_handler";

    /**
     * @param name lines describing the container and the operation
     * @return whether the work is allowed
     */
    public abstract boolean confirm(String[] name);

    /**
     * Registers a handler class.
     * @throws ConfigurationException if the class is no ConfirmHandler or the setting cannot be written.
     */
    public void set(String className) throws ConfigurationException {
        try {
            if (!ConfirmHandler.class.isAssignableFrom(Class.forName(className))) {
                throw new ConfigurationException(className + " is not a " + ConfirmHandler.class.getName());
            }
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException(className, e);
        }
        JCPPref pref = new JCPPref(ConfirmHandler.class);
        if (!pref.isWriteAvailable()) {
            throw new ConfigurationException("Preferences cannot be written");
        }
        pref.put(PREF_KEY, className);
    }
}
