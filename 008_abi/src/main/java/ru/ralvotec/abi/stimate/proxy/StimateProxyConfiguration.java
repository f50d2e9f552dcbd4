/*
 * Spring configuration that component-scans this package and its subpackages for the proxy's
 * beans.
 */
package ru.ralvotec.abi.stimate.proxy;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = StimateProxyConfiguration.class)
public class StimateProxyConfiguration {
}
