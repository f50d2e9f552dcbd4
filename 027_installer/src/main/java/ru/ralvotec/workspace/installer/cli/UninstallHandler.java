/*
 * Command-line handler for the uninstall command, short form u. It calls the Windows uninstaller
 * when OS.current() reports Windows and the Unix one on any other system. Only the appname
 * parameter is passed on, and it must match the name used at install.
 */
package ru.ralvotec.workspace.installer.cli;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;
import ru.ralvotec.common.runtime.OS;
import ru.ralvotec.workspace.installer.WorkspaceAppUnixInstaller;
import ru.ralvotec.workspace.installer.WorkspaceAppWindowsInstaller;

@Command(name="uninstall", shortName="u", description=
	"to remove Unix init script in /etc/init.d directory\n"
	+ "Must be executed as a super user."
	, argName="appname")
public class UninstallHandler {
	public void run(Params params) {
		if (OS.current() == OS.Windows) {
			WorkspaceAppWindowsInstaller installer = new WorkspaceAppWindowsInstaller();
			installer.uninstall(params.get("appname"));			
		} else {		
			WorkspaceAppUnixInstaller installer = new WorkspaceAppUnixInstaller();
			installer.uninstall(params.get("appname"));
		}
	}
}
