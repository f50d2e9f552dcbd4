/*
 * Sets the allowed clock skew on the SAML response consumer before it initializes, taking the
 * value from the SAML properties. Spring passes every bean through
 * postProcessBeforeInitialization. Only WebSSOProfileConsumer beans built on AbstractProfileBase
 * are changed, and every bean is returned as it came.
 */
package ru.ralvotec.abi.modules.security.saml.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.saml.websso.AbstractProfileBase;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;

class WebSSOProfileConsumerConfigurerBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {
	
	private BeanFactory beanFactory; 
	
	private WorkspaceSecuritySamlProperties properties;
	

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if(bean instanceof WebSSOProfileConsumer) {
			WebSSOProfileConsumer consumer = (WebSSOProfileConsumer) bean;
			postProcessBeforeInitialization(consumer);
		}
		
		return bean;
	}
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}
	
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	
	private void postProcessBeforeInitialization(WebSSOProfileConsumer consumer) {
		// Consumers not built on AbstractProfileBase have no skew setter, so they are left
		// unchanged.
		if(!(consumer instanceof AbstractProfileBase))
			return;
		
		AbstractProfileBase profileBase = (AbstractProfileBase) consumer;
		
		// The properties bean is fetched from the bean factory on first use and kept, so
		// setBeanFactory must have run before this point.
		if(properties == null)
			properties = beanFactory.getBean(WorkspaceSecuritySamlProperties.class);
		
		// With no configured value the skew is the properties default of 60.
		profileBase.setResponseSkew(properties.getIdpResponseSkew());
	}

}
