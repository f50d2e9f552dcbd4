/*
 * Registers the periodic update check with Spring's scheduler and scans the rest and services
 * subpackages for beans. configureTasks reads the injected properties once, at scheduler setup.
 * When checks are enabled and the eclipse profile is inactive, it adds a trigger task that calls
 * UpdaterService.checkUpdates again and again.
 */
package ru.ralvotec.workspace.updater;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.PeriodicTrigger;

import ru.ralvotec.workspace.updater.services.UpdaterService;

@Configuration
@ComponentScan({UpdaterConfig.PACKAGE + "rest", UpdaterConfig.PACKAGE + "services"})
@EnableScheduling
class UpdaterConfig implements SchedulingConfigurer {
    // The trailing dot lets the scan list append a subpackage name, giving for example
    // ru.ralvotec.workspace.updater.rest.
    static final String PACKAGE = "ru.ralvotec.workspace.updater.";

    @Autowired
    private WorkspaceUpdaterConfigurationProperties properties;

    @Autowired
    private UpdaterService updaterService;

    @Autowired
    private Environment env;

    @Bean
    public WorkspaceUpdaterConfigurationProperties workspaceUpdaterConfigurationProperties() {
        return new WorkspaceUpdaterConfigurationProperties();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {

        // Returning before registration means no update check is ever scheduled in this context.
        if (!properties.isEnabled() || env.acceptsProfiles("eclipse"))
            return;

        // PeriodicTrigger runs with a fixed delay by default: with the default of 3600, each check
        // starts one hour after the previous one ends. The initial delay is read in the same
        // seconds unit.
        PeriodicTrigger trigger = new PeriodicTrigger(properties.getFixedDelay(), TimeUnit.SECONDS);
        trigger.setInitialDelay(properties.getInitialDelay());
        taskRegistrar.addTriggerTask(() -> updaterService.checkUpdates(), trigger);
    }
}
