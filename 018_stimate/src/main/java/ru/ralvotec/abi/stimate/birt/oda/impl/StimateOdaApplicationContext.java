/*
 * Spring XML application context for the ODA driver whose environment also exposes the gateway
 * host and port stored in Eclipse preferences. Spring invokes createEnvironment when the context
 * first asks for its environment, and those preferences are read at that point.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl;

import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;

class StimateOdaApplicationContext extends ClassPathXmlApplicationContext {
    public StimateOdaApplicationContext(String...configLocations) throws BeansException {
		super(configLocations);
	}

	@Override
    protected ConfigurableEnvironment createEnvironment() {
    	final Properties gatewayProperties = new Properties();
    	// The preferences service is absent when no Eclipse platform is running; the property set
    	// then stays empty and only the standard sources apply.
    	if (Platform.getPreferencesService() != null) {
	        addProperty("abi.gw.http.host", gatewayProperties);
	        addProperty("abi.gw.http.port", gatewayProperties);
    	}

		return new StandardEnvironment() {
			@Override
			protected void customizePropertySources(MutablePropertySources propertySources) {
				super.customizePropertySources(propertySources);
				// Added last, so these values have the lowest precedence: a JVM system property or
				// environment variable with the same name overrides the preference.
				propertySources.addLast(new PropertiesPropertySource("eclipse", gatewayProperties));
			}
		};
    }

	private void addProperty(String propName, Properties gatewayProperties) {
		// Read from the "ru.ralvotec.abi.stimate.birt.oda" preference node. An unset preference
		// gives null and is skipped rather than stored, since Properties rejects null values.
		String propValue = Platform.getPreferencesService().getString("ru.ralvotec.abi.stimate.birt.oda", propName, null, null);
		if (propValue != null) {
			gatewayProperties.setProperty(propName, propValue);
		}
	}
}
