/*
 * Checks that every field marked CheckUniqueKeys.Unique, including inherited fields, holds a value
 * that no other row of the object's entity class has, using a count query that excludes the
 * object's own identifier. Each failing field gets its own violation carrying the annotation's
 * message, or the constraint's default template when that message is empty. Hibernate auto-flush
 * is turned off during the checks, and the previous mode is restored afterwards.
 */
package ru.ralvotec.abi.data.validation.validators;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.data.validation.constraints.CheckUniqueKeys;

public class CheckUniqueKeysValidator implements ConstraintValidator<CheckUniqueKeys, Object> {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public void initialize (CheckUniqueKeys constraintAnnotation) {
		// do nothing
	}

	@Override
	public boolean isValid (Object target, ConstraintValidatorContext ctx) {
		ctx.disableDefaultConstraintViolation();
		if (target == null) {
			return true;
		}
		final Class<?> entityClass = target.getClass();
		// A single-element array lets the field callback record a failure, since lambdas can only
		// capture effectively final locals.
		final boolean[] valid = { true };
		Session session = entityManager.unwrap(Session.class);
		final FlushModeType oldMode = session.getFlushMode();
		// Manual flush stops each count query from first flushing pending changes, including the
		// object being validated.
		session.setFlushMode(FlushMode.MANUAL);
		try {
			ReflectionUtils.doWithFields(entityClass, f -> {
				ReflectionUtils.makeAccessible(f);
				String name = f.getName();
				if (!checkProperty(entityClass, name, f.get(target), (Serializable) entityManager
				        .getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(target))) {
					valid[0] = false;
					String msg = f.getAnnotation(CheckUniqueKeys.Unique.class).value();
					if (msg.isEmpty()) {
						msg = ctx.getDefaultConstraintMessageTemplate();
					}
					ctx.buildConstraintViolationWithTemplate(msg).addNode(name).addConstraintViolation();
				}
			}, f -> {
				return f.getAnnotation(CheckUniqueKeys.Unique.class) != null;
			});
		} finally {
			session.setFlushMode(oldMode);
		}
		return valid[0];
	}

	private boolean checkProperty (Class<?> entityClass, final String propertyName, final Object propertyValue,
	        Serializable id) {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Long> q = cb.createQuery(Long.class);
		Root root = q.from(entityClass);
		Expression<Boolean> where = cb.equal(root.get(propertyName), propertyValue);
		// With an id, the object's own row is excluded: if entity 5 changes its value to one that
		// only row 5 holds, the count is 0 and the check passes. An unsaved object with a null id
		// fails on any matching row.
		if (id != null) {
			where = cb.and(cb.equal(root.get(propertyName), propertyValue),
			        cb.notEqual(root.get(root.getModel().getId(id.getClass())), id));
		}
		q.select(cb.count(root)).where(where);
		TypedQuery<Long> tq = entityManager.createQuery(q);
		return tq.getSingleResult() == 0L;
	}
}
