/*
 * Builds a WorkspaceAppUpdater from the Spring environment properties
 * "workspace.updates.maven-base-url" and "workspace.updates.channel". A property that is absent
 * leaves the matching setting at the default of WorkspaceUpdaterConfigurationProperties. The
 * channel value is matched case-insensitively against the UpdatesChannel constant names, so a
 * value that differs from a name only in letter case is accepted.
 */
package ru.ralvotec.workspace.updater.cli;

import java.util.EnumSet;
import java.util.Optional;

import org.springframework.core.env.Environment;

import ru.ralvotec.cli.WorkspaceCommandLineException;
import ru.ralvotec.workspace.updater.WorkspaceAppUpdater;
import ru.ralvotec.workspace.updater.WorkspaceUpdaterConfigurationProperties;
import ru.ralvotec.workspace.updater.model.UpdatesChannel;

class WorkspaceUpdaterCliUtils {
    static WorkspaceAppUpdater createWorkspaceAppUpdater(Environment environment) {
        WorkspaceUpdaterConfigurationProperties properties = new WorkspaceUpdaterConfigurationProperties();
        if( environment.containsProperty( "workspace.updates.maven-base-url" ) ) {
            properties.setMavenBaseUrl( environment.getProperty( "workspace.updates.maven-base-url" ) );
        }
        if( environment.containsProperty( "workspace.updates.channel" ) ) {
            String channel = environment.getProperty("workspace.updates.channel");
            Optional<UpdatesChannel> foundChannel = EnumSet.allOf(UpdatesChannel.class).stream()
                    .filter(e -> e.name().equalsIgnoreCase(channel)).findFirst();
            // An unknown channel name stops the command with WorkspaceCommandLineException instead
            // of falling back to the default channel.
            if ( !foundChannel.isPresent() ) {
                throw new WorkspaceCommandLineException( "Не верно задан канал обновлений" );
            }
            properties.setChannel( foundChannel.get() );
        }
        return new WorkspaceAppUpdater(properties);
    }
}
