package ru.ralvotec.common.spring;

import com.google.common.base.Splitter;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Profiles;

import ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader;

/**
 * Spring helpers usable before the application context exists.
 */
public final class SpringUtils {

    private static final String PROPERTY_SPRING_PROFILES_ADD = "spring.profiles.add";

    private SpringUtils() {
    }

    /**
     * Tells whether any of the given profiles is active, judged from the Spring Boot property
     * files ("spring.profiles.active"), system properties and environment, plus the profiles in the
     * "spring.profiles.add" system property.
     */
    public static boolean acceptsProfiles(final String... profiles) {
        ConfigurableEnvironment env = (ConfigurableEnvironment) new SpringBootPropertiesLoader().load();
        String added = System.getProperty(PROPERTY_SPRING_PROFILES_ADD);
        if (added != null) {
            for (String profile : Splitter.on(',').omitEmptyStrings().trimResults().split(added)) {
                env.addActiveProfile(profile);
            }
        }
        return env.acceptsProfiles(Profiles.of(profiles));
    }
}
