/*
 * Spring condition that matches when the test.repository profile is inactive and
 * workspace.search.enabled is true, read as a Boolean that defaults to true when the key is
 * absent.
 */
package ru.ralvotec.abi.modules.search;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class SearchEnabledCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return !context.getEnvironment().acceptsProfiles("test.repository") && context.getEnvironment().getProperty(SearchConfigurationProperties.ENABLED,
				Boolean.class, SearchConfigurationProperties.ENABLED_DEFAULT);
	}

}
