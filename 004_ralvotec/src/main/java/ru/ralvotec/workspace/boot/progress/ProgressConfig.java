/*
 * Configuration source that SpringBootProgress adds to the application, registering both progress
 * post-processors as beans.
 */
package ru.ralvotec.workspace.boot.progress;

import org.springframework.context.annotation.Bean;

public class ProgressConfig {

	@Bean
	public ProgressBeanPostProcessor progressBeanPostProcessor() {
		return new ProgressBeanPostProcessor();
	}

	/**
	 * Static so that Spring can create the factory post-processor without first instantiating this
	 * class.
	 */
	@Bean
	public static ProgressBeanFactoryPostProcessor progressBeanFactoryPostProcessor() {
		return new ProgressBeanFactoryPostProcessor();
	}
}
