package ru.ralvotec.data.jpa;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.collection.internal.PersistentList;
import org.hibernate.collection.internal.PersistentMap;
import org.hibernate.collection.internal.PersistentSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.common.reflection.SskReflectionUtils;

/**
 * Class for  manipulations with Hibernate collections
 */
public class HibernateCollectionsCleaner {
	private static final Logger log = LoggerFactory.getLogger(HibernateCollectionsCleaner.class);
	
	/**
	 * Recursively find Hibernate collections in provided entity and initialize null ones with persistent collections 
	 * @param entity JPA entity to process
	 */
	public void clean(Object entity) {
		clean(entity, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private void clean(Object entity, Set<Object> visited) {
		// Stops recursion at null references, null field values and already visited objects.
		if (entity == null || !visited.add(entity)) {
			return;
		}
		
		// Walks fields of the class and its superclasses; only fields passing isCleanCandidate are
		// visited.
		ReflectionUtils.doWithFields(entity.getClass(), new ReflectionUtils.FieldCallback() {
			
			@Override
			public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
				if (isHibernateCollection(field)) {
					doReplace(entity, field);
				} else {
					ReflectionUtils.makeAccessible(field);
					// Recurses into any non-collection reference; the visited set stops cycles.
					clean(field.get(entity), visited);
				}
			}
		}
		, this::isCleanCandidate);

	}

	/**
	 * @param field Field that is cleaning candidate
	 * @return true if field may contain other entities
	 */
	protected boolean isCleanCandidate(Field field)
	{
		int mod = field.getModifiers();

		// Final fields are skipped because they could not be reassigned; transient and static ones
		// hold no entity state.
		if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
			return false;
		}
		
		Class<?> type = field.getType();
		
		// Check primitive types
		if (SskReflectionUtils.isPrimitive(type)) {
			return false;
		}
		
		// Check some commonly used types
		// Can be added other checks
		if (String.class.isAssignableFrom(type) ||
			Type.class.isAssignableFrom(type)
		) {
			return false;
		}
		
		return true;
	}

	private void doReplace(Object entity, Field field)
			throws IllegalArgumentException, IllegalAccessException {
		log.trace("Processing field " + field.getName());
		ReflectionUtils.makeAccessible(field);
		
		// Existing collections, loaded or not, are left as they are; only nulls are filled.
		if (field.get(entity) != null) {
			return;
		}
		
		Class<?> type = field.getType();
		
		// A collection field of another type, such as Collection itself, matches none of these and
		// stays null.
		if (Set.class.isAssignableFrom(type)) {
			field.set(entity, new PersistentSet());
		} else if (List.class.isAssignableFrom(type)) {
			field.set(entity, new PersistentList());
		} else if (Map.class.isAssignableFrom(type)) {
			field.set(entity, new PersistentMap());
		}
	}

	private boolean isHibernateCollection(Field field) {
		return field.isAnnotationPresent(OneToMany.class) ||
			   field.isAnnotationPresent(ManyToMany.class);
	}
}
