/*
 * Prints every available version for the "update-list" command and marks the current one with
 * "->". When the current version is a snapshot with a newer build, a note is added to that line. A
 * new updater is built on each run from the environment stored by setEnvironment.
 */
package ru.ralvotec.workspace.updater.cli;

import java.util.List;

import org.eclipse.aether.version.Version;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

import ru.ralvotec.cli.Params;
import ru.ralvotec.cli.annotation.Command;
import ru.ralvotec.workspace.updater.WorkspaceAppUpdater;

@Command(
        name = "update-list",
        description = "to show list of available versions"
)
public class CheckUpdatesCliHandler implements EnvironmentAware {
    private Environment environment;

    public void run(Params params) {
        WorkspaceAppUpdater updater = WorkspaceUpdaterCliUtils.createWorkspaceAppUpdater(environment);
        List<Version> versions = updater.getVersions();
        System.out.println(String.format("Доступные версии для: %s", updater.getGroupAndName()));
        for (Version version : versions) {
            String currentIndicator = "";
            String snapshotUpdates = "";
            // The snapshot check runs only for the version matching the current one.
            if (updater.isCurrentVersion(version.toString())) {
                currentIndicator = "->";
                if (updater.isSnapshot() && updater.hasUpdatedSnapshot())
                    snapshotUpdates = "(*** есть обновление ***)";
            }

            // %2s pads the marker to two characters so lines align, e.g. "->[1.0] " and "  [1.1]
            // ".
            System.out.println(String.format("%2s[%s] %s", currentIndicator, version, snapshotUpdates));
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
