/*
 * Handles the "upgrade" command with an optional version argument. Without the argument it takes
 * the auto-update version, or else the current snapshot when a newer build of it exists, and then
 * asks for confirmation. With the argument it looks the version up among the available versions
 * without asking. The chosen version's file is passed to saveUpdateFile.
 */
package ru.ralvotec.workspace.updater.cli;

import org.eclipse.aether.version.Version;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;

@Command(
        name = "upgrade",
        argIsOptional = true,
        argName = "version",
        description = "to upgrade application to specified version"
)
public class UpgradeCliHandler extends BaseUpdateCliHandler {

        @Override
        public void run(Params params) {
                super.run(params);
                Version newVersion = null;
                if( params.get("version" ) == null ) {
                        println("Проверка обновлений...");
                        newVersion = updater.getAutoupdateVersion();
                        if( newVersion == null && updater.isSnapshot() && updater.hasUpdatedSnapshot() ) {
                                // Fetching the current version again brings in the newer snapshot
                                // build, e.g. 1.3-SNAPSHOT with a newer build and no auto-update
                                // version yields 1.3-SNAPSHOT.
                                newVersion = updater.getCurrentVersion();
                        }
                        if (newVersion == null) {
                                println("Вы используете последнюю версию приложения");
                                return;
                        }
                        // Only an empty answer or "y" continues to the download.
                        if( ! ask("Доступно обновление до версии [%s]. Желаете продолжить и установить это обновление?[Y/n]:",newVersion).isEmptyOr("y") )
                                return;
                } else {
                        final String requestedVersion = params.get("version");
                        // Case-insensitive match on the version string, e.g. "1.2-snapshot"
                        // matches "1.2-SNAPSHOT"; the first match wins.
                        Version found = updater.getVersions()
                                .stream().filter(v -> requestedVersion.equalsIgnoreCase(v.toString()))
                                .findFirst().orElse(null);
                        if (found == null) {
                                println("Запрошенная Вами версия [%s] не существует. Проверьте правильность ввода номера версии", requestedVersion);
                                return;
                        }
                        newVersion = found;
                }
                println( "Загрузка версии " + newVersion + "...");
                saveUpdateFile(updater.getFile(newVersion));
        }
}
