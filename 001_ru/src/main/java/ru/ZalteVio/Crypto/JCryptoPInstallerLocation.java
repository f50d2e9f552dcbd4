package ru.ZalteVio.Crypto;

import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * Получение пути по расположению установщика JCP Privileged Action
 */

final class JCryptoPInstallerLocation implements PrivilegedAction {

    /**
     * Returns the URL of the code source of JCryptoPInstaller, or null when the class has no code
     * source.
     */
    public Object run() {
        
        CodeSource cs = JCryptoPInstaller.class.getProtectionDomain().getCodeSource();

        return ( cs != null ) ? cs.getLocation() : null;
    }

}
