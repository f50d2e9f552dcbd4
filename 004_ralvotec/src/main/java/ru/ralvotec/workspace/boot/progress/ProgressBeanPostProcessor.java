/*
 * Publishes each bean's name to the progress stream the first time that bean finishes
 * initialization. It also shuts the progress server down once the session flash map manager bean
 * has been initialized.
 */
package ru.ralvotec.workspace.boot.progress;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

class ProgressBeanPostProcessor implements BeanPostProcessor {

	/**
	 * Names already reported, so a bean name that passes through again produces no second event.
	 */
	private Set<String> handledBeans = new HashSet<>();

	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// Сервер прогресса останавливается заранее, при инициализации SessionFlashMapManager
		if ("org.springframework.web.servlet.support.SessionFlashMapManager".equals(beanName)) {
			// stop() also completes the progress subject, so this is the last point in startup at
			// which the progress page is served.
			ProgressServer.stop();
		}
		if (!handledBeans.contains(beanName)) {
			handledBeans.add(beanName);
			SpringBootProgress.subject().onNext(beanName);
		}

		return bean;
	}
}
