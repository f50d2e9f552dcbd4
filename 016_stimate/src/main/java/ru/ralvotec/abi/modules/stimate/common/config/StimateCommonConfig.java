/*
 * Registers a Spring bean that supplies the Stimate common Jackson module; the provider lambda
 * builds a new module instance on each call.
 */
package ru.ralvotec.abi.modules.stimate.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.ralvotec.abi.modules.stimate.common.jackson.StimateCommonJacksonModule;
import ru.ralvotec.rest.spring.JacksonModuleProvider;

@Configuration
class StimateCommonConfig {

	@Bean
	JacksonModuleProvider stimateCommonJacksonModuleProvider() {
		return () -> new StimateCommonJacksonModule();
	}

}
