/*
 * Publishes a "beansCount=N" progress message with the number of registered bean definitions, once
 * the bean factory has been configured and before beans are created.
 */
package ru.ralvotec.workspace.boot.progress;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;

class ProgressBeanFactoryPostProcessor implements BeanFactoryPostProcessor, Ordered {

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		SpringBootProgress.subject().onNext("beansCount=" + beanFactory.getBeanDefinitionCount());
	}

	@Override
	public int getOrder() {
		// The largest possible order value makes it run after the other ordered factory
		// post-processors, so definitions they add are counted.
		return Integer.MAX_VALUE;
	}

}
