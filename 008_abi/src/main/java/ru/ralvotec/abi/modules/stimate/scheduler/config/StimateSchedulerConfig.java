/*
 * Spring configuration that exposes a default Quartz SchedulerFactoryBean under the bean name
 * stimateScheduler, from which Spring builds the scheduler.
 */
package ru.ralvotec.abi.modules.stimate.scheduler.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class StimateSchedulerConfig {

    @Bean("stimateScheduler")
    public SchedulerFactoryBean schedulerFactoryBean() {
        return new SchedulerFactoryBean();
    }

}
