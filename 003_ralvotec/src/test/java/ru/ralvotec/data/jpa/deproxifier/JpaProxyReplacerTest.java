/*
 * Checks that loaded proxies held in an ordinary HashSet, or used as keys of an ordinary HashMap,
 * are swapped for their entities in place.
 */
package ru.ralvotec.data.jpa.deproxifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.junit.jupiter.api.Test;

/**
 * Loaded proxies held in plain sets and as plain map keys are replaced by their entities.
 */
class JpaProxyReplacerTest {

  static class Item {
    String name = "item";
  }

  static class Holder {
    /**
     * These are plain JDK collections, not persistent ones, so doReplace refills them in place
     * instead of copying them.
     */
    Set<Object> items = new HashSet<>();
    Map<Object, String> notes = new HashMap<>();
  }

  /**
   * A mocked proxy that reports itself initialized, so unproxy returns the entity without needing
   * any session.
   */
  private static HibernateProxy loadedProxyOf(Object entity) {
    LazyInitializer initializer = mock(LazyInitializer.class);
    when(initializer.isUninitialized()).thenReturn(false);
    when(initializer.getImplementation()).thenReturn(entity);
    HibernateProxy proxy = mock(HibernateProxy.class);
    when(proxy.getHibernateLazyInitializer()).thenReturn(initializer);
    return proxy;
  }

  @Test
  void proxiesInPlainSetAndMapKeysAreReplaced() {
    Item inSet = new Item();
    Item asKey = new Item();
    Holder holder = new Holder();
    holder.items.add(loadedProxyOf(inSet));
    holder.notes.put(loadedProxyOf(asKey), "note");

    // The default replacer has no entity managers and no cascade loading, which loaded proxies do
    // not need.
    new JpaProxyReplacer().doReplace(holder);

    // Set.of and Map.of compare by content, so the proxies must be gone and the entities must be
    // present.
    assertEquals(Set.of(inSet), holder.items);
    assertEquals(Map.of(asKey, "note"), holder.notes);
  }
}
