/*
 * Around advice for methods carrying CleanJpaProxies: it runs the target method, then hands a
 * non-null result to a new JpaProxyReplacer built from the injected entity managers and returns
 * what the replacer gives back. The annotation's cascadeLoading flag is copied onto the replacer
 * before replacement starts, and a null result is returned unchanged with no replacer created.
 */
package ru.ralvotec.data.jpa.deproxifier;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.data.jpa.deproxifier.annotations.CleanJpaProxies;

/**
 * The aspect for JpaProxyReplacer
 */
@SuppressWarnings("javadoc")
@Aspect
public class JpaProxyReplacerAdvice {
	private static final Logger log = LoggerFactory.getLogger(JpaProxyReplacerAdvice.class);
	/**
	 * Starts as an empty list until Spring injects the EntityManager beans.
	 */
	@Autowired List<EntityManager> ems = Collections.emptyList();  
	
	@Around("@annotation(ru.ralvotec.data.jpa.deproxifier.annotations.CleanJpaProxies) && @annotation(cleanJpaProxies)")
	public Object around(ProceedingJoinPoint pjp, CleanJpaProxies cleanJpaProxies) throws Throwable
	{
		log.debug("Cleaning JPA proxies for JoinPoint [{}]", pjp);
		
		Object value = pjp.proceed();

		if (value == null) {
			log.debug("Result is NULL. Skip cleaning");
			return null;
		}
		
		boolean cascadeLoading = (cleanJpaProxies != null) ? cleanJpaProxies.cascadeLoading() : false;

		// A new replacer is made on each call, so replacement state is not shared between
		// invocations.
		JpaProxyReplacer replacer = new JpaProxyReplacer(ems);
		
		replacer.setCascadeLoading(cascadeLoading);

		log.debug("Start proxies replacement with options: ems=[{}], cascadeLoading=[{}]", ems, cascadeLoading);
		Object result = replacer.doReplace(value);

		log.debug("Finished JPA proxies replacemets for JoinPoint [{}]", pjp);
		
		return result;
	}

}
