/*
 * Declares one logging entry point for each entity event type: created, removed and updated. Each
 * takes the matching event object and returns nothing.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityCreatedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityRemovedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityUpdatedEvent;

public interface LogService {
    void logInsertAction(EntityCreatedEvent entityCreatedEvent);

    void logDeleteAction(EntityRemovedEvent entityRemovedEvent);

    void logUpdateAction(EntityUpdatedEvent entityUpdatedEvent);
}
