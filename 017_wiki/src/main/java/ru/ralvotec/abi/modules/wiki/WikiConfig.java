/*
 * Spring configuration for the wiki module. It registers the settings bean, a CSP provider built
 * from those settings, and an HTTP security rule. Because this is a @Configuration class, calling
 * wikiConfigurationProperties() from another bean method returns the container's single instance
 * rather than a new object.
 */
package ru.ralvotec.abi.modules.wiki;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.wiki.config.WikiContentSecurityProvider;

@Configuration
@ComponentScan
class WikiConfig {

    @Bean
    public WikiConfigurationProperties wikiConfigurationProperties() {
        return new WikiConfigurationProperties();
    }

    @Bean
    public WikiContentSecurityProvider wikiContentSecurityProvider() {
        return new WikiContentSecurityProvider(wikiConfigurationProperties());
    }

    @Bean
    public HttpSecurityConfigurer wikiSecurityConfigurer() {
        // This configurer lets unauthenticated requests reach /wiki and everything under it. Any
        // exception from the security builder is rethrown unchecked, with a message that names the
        // wiki.
        return http -> {
            try {
                http.authorizeRequests()
                        .antMatchers("/wiki", "/wiki/**")
                        .permitAll();
            } catch (Exception e) {
                throw new RuntimeException("WIKI security configuration error", e);
            }
        };
    }
}
