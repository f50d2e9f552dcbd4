/*
 * On Windows, starts "sandbox-app.exe restart" through cmd without waiting for it; on other
 * systems run does nothing.
 */
package ru.ralvotec.workspace.updater.cli;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.ProcessUtils;
import ru.ralvotec.common.runtime.OS;

public class RestartCliHandler {
    public void run(Params params) {
        if( OS.current() == OS.Windows ) {
            ProcessUtils.execNoWait( "cmd", "/c", "sandbox-app.exe", "restart" );
        }
    }
}
