package ru.ZalteVio.Crypto;

import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * Получение пути по расположению класса ManifestInstall Privileged Action
 */

final class ManifestInstallLocation implements PrivilegedAction {

    /**
     * Returns the URL of the code source of ManifestInstall, or null when the class has no code
     * source.
     */
    public Object run() {
        
        CodeSource cs = ManifestInstall.class.getProtectionDomain().getCodeSource();

        return ( cs != null ) ? cs.getLocation() : null;
    }

}
