package ru.ZalteVio.CAdES.installer;

import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * Путь к jar-файлу инсталлятора CAdES, содержащему данный класс.
 */
final class ManifestCodeLocation
	implements PrivilegedAction
{
	/**
	 * Запускает класс.
	 *
	 * @return Путь к jar-файлу, содержащему данный класс.
	 */
	public final Object run()
	{
		CodeSource oSource;
		// Resolves the jar holding ManifestInstall, which may differ from the jar found through
		// Install when classes are split across jars.
		if ((oSource = ManifestInstall.class.getProtectionDomain().
			getCodeSource()) != null) {
            return oSource.getLocation();
        }

		// Null when the class has no code source; the caller passes the result on without a null
		// check.
		return null;
		
	}
}
