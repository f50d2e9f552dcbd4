/*
 * Stand-in for the hibiscus library (Hibernate events for Spring beans), which no Maven
 * repository serves: only the members this project calls, written from its callers.
 */
package com.carmanconsulting.hibiscus.event.types;

import java.util.function.Consumer;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreLoadEventListener;
import org.hibernate.event.spi.PreUpdateEventListener;

/**
 * Hibernate event types a bean method can listen to. Each knows how to append a listener that
 * hands the event to a consumer; the "pre" listeners never veto the operation (a consumer stops it
 * by throwing).
 */
public enum EventTypeEnum {
    PRE_INSERT {
        @Override
        public void appendListener(EventListenerRegistry registry, Consumer<Object> handler) {
            registry.appendListeners(EventType.PRE_INSERT, (PreInsertEventListener) event -> {
                handler.accept(event);
                return false;
            });
        }
    },
    PRE_UPDATE {
        @Override
        public void appendListener(EventListenerRegistry registry, Consumer<Object> handler) {
            registry.appendListeners(EventType.PRE_UPDATE, (PreUpdateEventListener) event -> {
                handler.accept(event);
                return false;
            });
        }
    },
    PRE_DELETE {
        @Override
        public void appendListener(EventListenerRegistry registry, Consumer<Object> handler) {
            registry.appendListeners(EventType.PRE_DELETE, (PreDeleteEventListener) event -> {
                handler.accept(event);
                return false;
            });
        }
    },
    PRE_LOAD {
        @Override
        public void appendListener(EventListenerRegistry registry, Consumer<Object> handler) {
            registry.appendListeners(EventType.PRE_LOAD, (PreLoadEventListener) handler::accept);
        }
    };

    public abstract void appendListener(EventListenerRegistry registry, Consumer<Object> handler);
}
