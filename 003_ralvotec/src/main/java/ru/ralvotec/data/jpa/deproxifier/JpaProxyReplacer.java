/*
 * Walks an object graph in place and swaps Hibernate proxies and persistent collections for plain
 * values, so the graph no longer depends on a session. doReplace is the single entry. It
 * dispatches by kind, recursing into arrays, collections, maps and the non-static, non-final,
 * non-primitive fields of non-JDK classes, and writes back only values that changed. The processed
 * identity map is shared across calls on one instance, so repeated and cyclic references end at
 * the replacement already made. Uninitialized proxies and collections become null unless cascade
 * loading is set; in that case, proxies whose session is gone are looked up through the given
 * entity managers.
 */
package ru.ralvotec.data.jpa.deproxifier;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * Replaces Hibernate proxies and persistent collections in an object graph with plain objects and
 * collections, so the graph can be serialized outside the persistence context. Loaded proxies
 * become their entities; a lazy proxy or collection that is not loaded becomes null, unless
 * cascade loading is on, in which case it is loaded first (by its own session or, when that is
 * closed, through the given entity managers).
 */
@SuppressWarnings("unchecked")
public class JpaProxyReplacer {
	private static final Logger log = LoggerFactory.getLogger(JpaProxyReplacer.class);

	/**
	 * Entity managers tried in order to load a proxy whose own session is absent or closed; the
	 * list is empty with the no-argument constructor.
	 */
	private final List<EntityManager> ems;

	/**
	 * Off unless set, and then nothing not yet loaded is fetched: such references become null.
	 */
	private boolean cascadeLoading;

	/**
	 * Objects already processed, mapped to their replacements; cycles end here.
	 */
	private final Map<Object, Object> processed = new IdentityHashMap<>();

	public JpaProxyReplacer() {
		this(Collections.emptyList());
	}

	public JpaProxyReplacer(List<EntityManager> ems) {
		this.ems = ems;
	}

	public void setCascadeLoading(boolean cascadeLoading) {
		this.cascadeLoading = cascadeLoading;
	}

	/**
	 * @return the object itself with its fields fixed in place, or its replacement when the object
	 *         itself is a proxy or a persistent collection
	 */
	public Object doReplace(Object value) {
		if (value == null) {
			return null;
		}
		// The lookup is by identity, so objects that are equal but distinct are each walked. A
		// stored replacement is never null, so any hit returns here.
		Object done = processed.get(value);
		if (done != null) {
			return done;
		}
		if (value instanceof HibernateProxy) {
			Object entity = unproxy((HibernateProxy) value);
			// The entity is walked and recorded under itself. The proxy is not recorded, so a
			// second proxy to the same entity resolves again and then hits the entity's entry.
			return entity == null ? null : doReplace(entity);
		}
		if (value instanceof PersistentCollection) {
			return replaceCollection(value);
		}
		// The object is recorded before descending, so a cycle back to it returns it instead of
		// recursing forever.
		processed.put(value, value);
		Class<?> type = value.getClass();
		if (type.isArray()) {
			// Primitive arrays hold no references to replace.
			if (!type.getComponentType().isPrimitive()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					Array.set(value, i, doReplace(Array.get(value, i)));
				}
			}
		} else if (value instanceof List) {
			replaceListElements((List<Object>) value);
		} else if (value instanceof Collection) {
			// Non-list collections such as sets are rebuilt: replacements are gathered first, then
			// the collection is cleared and refilled, since a replacement's hash or order can
			// differ from the proxy's. Nothing is touched when every element came back identical.
			List<Object> replacements = new ArrayList<>();
			boolean changed = false;
			for (Object element : (Collection<?>) value) {
				Object replacement = doReplace(element);
				replacements.add(replacement);
				changed |= replacement != element;
			}
			if (changed) {
				((Collection<Object>) value).clear();
				((Collection<Object>) value).addAll(replacements);
			}
		} else if (value instanceof Map) {
			// Values are replaced through their entries. Keys cannot be changed in place, so they
			// are collected with their values in iteration order and put back only when some key
			// changed.
			Map<Object, Object> rekeyed = new LinkedHashMap<>();
			boolean keysChanged = false;
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				Object key = entry.getKey();
				Object newKey = doReplace(key);
				entry.setValue(doReplace(entry.getValue()));
				rekeyed.put(newKey, entry.getValue());
				keysChanged |= newKey != key;
			}
			if (keysChanged) {
				((Map<Object, Object>) value).clear();
				((Map<Object, Object>) value).putAll(rekeyed);
			}
		} else if (!isJdkType(type)) {
			replaceFields(value);
		}
		return value;
	}

	private static boolean isJdkType(Class<?> type) {
		String name = type.getName();
		// For example, java.util.Date and java.lang.String match by prefix, so their internals are
		// never walked.
		return type.isPrimitive() || type.isEnum() || name.startsWith("java.") || name.startsWith("javax.");
	}

	private void replaceFields(Object value) {
		// Spring's doWithFields visits the fields of the class and of its superclasses, filtered
		// by isReplaceCandidate.
		ReflectionUtils.doWithFields(value.getClass(), field -> {
			ReflectionUtils.makeAccessible(field);
			Object fieldValue = field.get(value);
			Object replacement = doReplace(fieldValue);
			if (replacement != fieldValue) {
				field.set(value, replacement);
			}
		}, JpaProxyReplacer::isReplaceCandidate);
	}

	private static boolean isReplaceCandidate(Field field) {
		int mod = field.getModifiers();
		// Static and final fields are skipped, and primitive fields cannot hold a proxy.
		return !Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive();
	}

	/**
	 * Elements are set by index, so the order and positions of list elements stay as they were.
	 */
	private void replaceListElements(List<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			Object element = list.get(i);
			Object replacement = doReplace(element);
			if (replacement != element) {
				list.set(i, replacement);
			}
		}
	}

	/**
	 * Returns the entity behind the proxy, or null when it is not loaded and cannot be loaded. A
	 * loaded proxy, or an unloaded one with an open session while cascade loading is on, yields
	 * getImplementation.
	 */
	private Object unproxy(HibernateProxy proxy) {
		LazyInitializer initializer = proxy.getHibernateLazyInitializer();
		if (initializer.isUninitialized()) {
			if (!cascadeLoading) {
				return null;
			}
			if (initializer.getSession() == null || initializer.getSession().isClosed()) {
				return loadDetached(initializer);
			}
		}
		return initializer.getImplementation();
	}

	private Object loadDetached(LazyInitializer initializer) {
		for (EntityManager em : ems) {
			// Closed entity managers are skipped. The first open one that does not throw decides
			// the result, even when find returns null because no row has that id.
			if (em.isOpen()) {
				try {
					return em.find(initializer.getPersistentClass(), initializer.getIdentifier());
				} catch (RuntimeException e) {
					// The failure is logged at debug level, and the next entity manager is tried.
					log.debug("Could not load [{}#{}] through [{}]", initializer.getEntityName(),
							initializer.getIdentifier(), em, e);
				}
			}
		}
		// No entity manager could load the entity, so the reference becomes null.
		return null;
	}

	/**
	 * Builds a new plain collection of the same kind and fills it with replaced elements, leaving
	 * the persistent collection itself unchanged.
	 */
	private Object replaceCollection(Object value) {
		if (!Hibernate.isInitialized(value)) {
			if (!cascadeLoading) {
				return null;
			}
			Hibernate.initialize(value);
		}
		Object result;
		if (value instanceof SortedSet) {
			// Sorted kinds keep their comparator, so a set sorted by name stays sorted by name.
			// Other sets and maps keep their iteration order through linked types, and every
			// remaining collection becomes an ArrayList.
			result = new TreeSet<>(((SortedSet<Object>) value).comparator());
		} else if (value instanceof Set) {
			result = new LinkedHashSet<>();
		} else if (value instanceof SortedMap) {
			result = new TreeMap<>(((SortedMap<Object, Object>) value).comparator());
		} else if (value instanceof Map) {
			result = new LinkedHashMap<>();
		} else {
			result = new ArrayList<>();
		}
		// The copy is recorded before it is filled, so elements that point back to this collection
		// get the new one.
		processed.put(value, result);
		if (value instanceof Map) {
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				((Map<Object, Object>) result).put(doReplace(entry.getKey()), doReplace(entry.getValue()));
			}
		} else {
			for (Object element : (Collection<?>) value) {
				((Collection<Object>) result).add(doReplace(element));
			}
		}
		return result;
	}
}
