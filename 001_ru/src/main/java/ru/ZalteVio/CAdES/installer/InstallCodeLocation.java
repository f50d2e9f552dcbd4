package ru.ZalteVio.CAdES.installer;

import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * Путь к jar-файлу, содержащему данный класс.
 */
final class InstallCodeLocation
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
		// The code source may be null for classes loaded without one, so a null location must be
		// expected by callers.
		if ((oSource = Install.class.
			getProtectionDomain().getCodeSource()) != null)
		{
			return oSource.getLocation();
		}
		else
		{
			return null;
		}
	}
}
