/*
 * Handles the "update" command, which works only for snapshot versions. It checks whether a newer
 * build of the current snapshot exists and, if so, passes that file to saveUpdateFile.
 * Non-snapshot versions are pointed to the upgrade command.
 */
package ru.ralvotec.workspace.updater.cli;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;

@Command(
        name = "update",
        description = "to update current version of the SNAPSHOT"
)
public class UpdateCliHandler extends BaseUpdateCliHandler {
    @Override
    public void run(Params params) {
        super.run( params );
        if( !updater.isSnapshot() ) {
            println( "Обновить можно только SNAPSHOT-версию.\nИспользуйте команду <upgrade> для обновления приложения на более новую версию" );
            return;
        }
        println( "Проверка обновлений..." );
        if( ! updater.hasUpdatedSnapshot() ) {
            println( "Для текущей версии нет обновлений" );
        } else {
            println("Загрузка обновления...");
            saveUpdateFile(updater.getLatestSnapshotFile());
        }
    }

}
