package ru.ZalteVio.CAdES.installer;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.prefs.BackingStoreException;

import ru.ZalteVio.Install.ArgumentException;
import ru.ZalteVio.Install.ShellInstaller;

/**
 * Класс для установки инсталлятора.
 */
public class ManifestInstall {
	/**
	 * Конструктор недоступен.
	 */
	private ManifestInstall() {
		super();
	}

	/**
	 * Установка.
	 * 
	 * @param args
	 *            Параметры
	 * @throws BackingStoreException
	 *             exception
	 * @throws IOException
	 *             exception
	 * @throws ArgumentException
	 *             exception
	 */
	public static void main(String[] args) throws BackingStoreException,
			IOException, ArgumentException {
		URL oCodeLocation;
		// The code location is read inside a privileged block so that a restrictive security
		// manager does not block the protection domain lookup.
		oCodeLocation = (URL) AccessController
				.doPrivileged(new ManifestCodeLocation());
		// Always runs the install action over the full set of install entries and jars; any
		// command-line arguments are ignored.
		ShellInstaller.makeAction(oCodeLocation, Install.ALL_INSTALL,
				Install.ALL_JARS, new String[] { "-install" });

	}
}
