/*
 * Command-line handler for the install command, short form i. It chooses the Windows service
 * installer when OS.current() reports Windows and the Unix init-script installer on any other
 * system. It passes on the appname and javaopts parameters, and a null appname is rejected by the
 * installer's precondition check.
 */
package ru.ralvotec.workspace.installer.cli;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;
import ru.ralvotec.common.runtime.OS;
import ru.ralvotec.workspace.installer.WorkspaceAppUnixInstaller;
import ru.ralvotec.workspace.installer.WorkspaceAppWindowsInstaller;

@Command(name="install", shortName="i", description=
	"to create Unix init script in /etc/init.d directory\n"
	+ "Must be executed as a super user."
	, argName="appname")
public class InstallHandler {
	public void run(Params params) {
		if (OS.current() == OS.Windows) {
			WorkspaceAppWindowsInstaller installer = new WorkspaceAppWindowsInstaller();
			installer.install(params.get("appname"), params.get("javaopts"));			
		} else {		
			WorkspaceAppUnixInstaller installer = new WorkspaceAppUnixInstaller();
			installer.install(params.get("appname"), params.get("javaopts"));
		}
	}
}
