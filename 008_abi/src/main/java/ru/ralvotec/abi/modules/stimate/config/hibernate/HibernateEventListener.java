/*
 * Receives Hibernate post-insert, post-delete and post-update callbacks and passes each change to
 * LogService as a created, removed or updated event carrying property values keyed by name. Only
 * entities implementing Identified whose class lacks @NoLog are passed on; all others are ignored.
 * The property names come from the entity's persister, whose order matches the state arrays
 * Hibernate supplies, so each value lands under its own name. The commit-failed callbacks do
 * nothing.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.Identified;
import ru.ralvotec.abi.modules.stimate.config.service.LogService;

@Component
public class HibernateEventListener implements PostCommitUpdateEventListener,
		PostCommitDeleteEventListener, PostCommitInsertEventListener {

	private static final long serialVersionUID = 1L;

	@Autowired
	private LogService logService;

	/**
	 * NoLog has runtime retention and a type target, which is what lets this class-level check see
	 * it.
	 */
	private boolean isNeedHandle(Class<?> entityClass) {
		return Identified.class.isAssignableFrom(entityClass)
				&& entityClass.isAnnotationPresent(NoLog.class) == false;
	}

	@Override
	public void onPostInsert(PostInsertEvent event) {
		// The cast to Identified is sound only because isNeedHandle has just checked the class.
		if (isNeedHandle(event.getEntity().getClass())) {
			logService.logInsertAction(new EntityCreatedEvent(
					(Identified) event.getEntity(), event.getState(), event
							.getPersister().getPropertyNames()));
		}

	}

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		if (isNeedHandle(event.getEntity().getClass())) {
			logService.logDeleteAction(new EntityRemovedEvent(
					(Identified) event.getEntity(), event.getDeletedState(),
					event.getPersister().getPropertyNames()));
		}
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		if (isNeedHandle(event.getEntity().getClass())) {
			// Both the old and the new state arrays are handed over, paired with the same property
			// names.
			logService.logUpdateAction(new EntityUpdatedEvent(
					(Identified) event.getEntity(), event.getOldState(), event
							.getState(), event.getPersister()
							.getPropertyNames()));
		}
	}

	/**
	 * Returns false for every persister, whatever entity it describes.
	 */
	@Override
	public boolean requiresPostCommitHanding(EntityPersister persister) {
	
		return false;
	}

	@Override
	public void onPostInsertCommitFailed(PostInsertEvent event) {
		
	}

	@Override
	public void onPostDeleteCommitFailed(PostDeleteEvent event) {
	}

	@Override
	public void onPostUpdateCommitFailed(PostUpdateEvent event) {
	
	}
}
