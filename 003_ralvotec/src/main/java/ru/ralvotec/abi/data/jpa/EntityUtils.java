/*
 * Replaces JPA proxies in an entity using a fresh JpaProxyReplacer per call, passing the
 * cascade-loading flag through and casting the result back.
 */
package ru.ralvotec.abi.data.jpa;

import ru.ralvotec.data.jpa.deproxifier.JpaProxyReplacer;

public final class EntityUtils {
	private EntityUtils () {

	}

	public static <T> T replaceProxies (T entity, boolean cascadeLoading) {
		final JpaProxyReplacer replacer = new JpaProxyReplacer();
		replacer.setCascadeLoading(cascadeLoading);
		return (T) replacer.doReplace(entity);
	}

}
