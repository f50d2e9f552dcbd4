/*
 * Keeps one shared Spring XML application context, built from gw-com-dispatch-context.xml, in a
 * static field and hands out its DispatchGateway and GatewayServerManager beans. start must run
 * before stop or either getter, because ensureContext throws IllegalStateException while the field
 * is still null. Active profiles come from the caller's environment, if one is given, plus a
 * comma-separated system property.
 */
package ru.ralvotec.abi.gateway.impl.com.dispatcher;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.server.GatewayServerManager;

public class DispatchGatewayManager {
    private static final Logger log = LoggerFactory.getLogger(DispatchGatewayManager.class);
    private static final String PROPERTY_SPRING_PROFILES_ADD = "spring.profiles.add";

    /**
     * Set only by start; null until then.
     */
    private static ClassPathXmlApplicationContext ctx;

    public static void start(ConfigurableEnvironment environment) {
        log.debug("Starting DispatchGatewayManager...");

        // The overridden createEnvironment merges the caller's property sources and profiles into
        // the new context's environment, so beans in the XML see the caller's properties.
        ctx = new ClassPathXmlApplicationContext() {
            @Override
            protected ConfigurableEnvironment createEnvironment() {
                ConfigurableEnvironment env = super.createEnvironment();
                if (environment != null) {
                    env.merge(environment);
                }
                return env;
            }
        };
        if (environment != null) {
            // Replaces the context's active profiles with exactly those of the caller's
            // environment.
            ctx.getEnvironment().setActiveProfiles(environment.getActiveProfiles());
        }

        // Runs after setActiveProfiles, so the extra profiles are added to the caller's profiles
        // rather than replaced by them.
        applyAdditionalProfiles(ctx.getEnvironment());
        ctx.setConfigLocations("gw-com-dispatch-context.xml");
        // refresh loads the beans and must come last, once the profiles and config location are
        // set.
        ctx.refresh();
    }

    public static void start() {
        start(null);
    }

    public static void stop() {
        log.debug("Stopping DispatchGatewayManager...");
        ensureContext().close();
    }

    public static DispatchGateway getDispatchGateway() {
        return ensureContext().getBean(DispatchGateway.class);
    }

    public static GatewayServerManager getGatewayServerManager() {
        return ensureContext().getBean(GatewayServerManager.class);
    }

    private static ConfigurableApplicationContext ensureContext() {
        Preconditions.checkState(ctx != null, "Spring context is not initialized");
        return ctx;
    }

    private static void applyAdditionalProfiles(ConfigurableEnvironment env) {
        String additionalProfiles = System.getProperty(PROPERTY_SPRING_PROFILES_ADD);
        if (additionalProfiles != null) {
            // Entries are trimmed and empty ones skipped, so a value of " a, ,b" adds profiles "a"
            // and "b".
            Splitter.on(',').trimResults().omitEmptyStrings()
                    .splitToList(additionalProfiles)
                    .forEach(env::addActiveProfile);
        }
    }
}
