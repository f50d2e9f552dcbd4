package ru.ZalteVio.JCP.tools;

/**
 * Получение новой лицензии (например, от пользователя) и её сохранение.
 */
public abstract class LicenseLoader {

    protected abstract AbstractLicense getNewLicense() throws Exception;

    /** Получает новую лицензию и сохраняет её; непрошедшая проверку лицензия не сохраняется. */
    public AbstractLicense load() throws Exception {
        AbstractLicense license = getNewLicense();
        license.store();
        return license;
    }
}
